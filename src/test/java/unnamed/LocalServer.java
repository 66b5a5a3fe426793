/*
 * Each test creates one server in try-with-resources, points a client at baseUrl, and reads the
 * recorded fields after the call returns. The fields are volatile because the handler assigns them
 * on a server thread while the test reads them on its own thread. They stay null until a request
 * arrives, so header() may only be called after one has. close stops the server with no delay.
 */
package unnamed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Plain HTTP/1.1 server on a free loopback port for client tests: answers every request with
 * one canned response and records the last request.
 */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    volatile String method;
    volatile String rawPath;
    volatile Map<String, List<String>> requestHeaders;
    volatile String requestBody;

    LocalServer(int status, Map<String, String> headers, String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            // Keeps the path percent-encoded as sent (for example "k%201") and adds "?" plus the
            // raw query only when a query exists.
            rawPath = exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "");
            requestHeaders = exchange.getRequestHeaders();
            // The request body is read fully and decoded as UTF-8 before the response is sent.
            requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
            // For an empty body the length is -1, which HttpServer treats as no response body.
            // Otherwise the exact byte count is declared.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * HttpServer's Headers treats names case-insensitively. This returns the first value of the
     * header, or null if it was not sent.
     */
    String header(String name) {
        List<String> values = requestHeaders.get(name);
        return values == null ? null : values.get(0);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
