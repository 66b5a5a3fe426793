/*
 * Checks that streaming encryption refuses a duplex upload unless the connection is HTTP/2. The
 * client helper configures the client through Properties (scheme, host, the server's port,
 * okhttp.http2.enabled) and the messages-sdk resource bundle. LocalServer only speaks HTTP/1.1, so
 * two refusals are tested. With HTTP/2 enabled, the error names HTTP/1.1. With HTTP/2 disabled,
 * the error names the setting itself.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.sdk.exception.Http2RequiredException;
import co.alvovio.ankasecure.sdk.model.OverwritePolicy;
import co.alvovio.secure.client.model.EncryptStreamRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamingGuardTest {

    private static AnkaSecureOpenApiClient client(LocalServer server, String http2) {
        Properties config = new Properties();
        config.setProperty("openapi.scheme", "http");
        config.setProperty("openapi.host", "127.0.0.1");
        config.setProperty("openapi.port", server.baseUrl().substring(server.baseUrl().lastIndexOf(':') + 1));
        config.setProperty("okhttp.http2.enabled", http2);
        return new AnkaSecureOpenApiClient(ResourceBundle.getBundle("messages-sdk"), config, "token", true);
    }

    @Test
    void duplexUploadIsRefusedUnlessTheConnectionIsHttp2(@TempDir Path dir) throws Exception {
        Path in = Files.writeString(dir.resolve("in.txt"), "data");
        Path out = dir.resolve("out.jwet");
        try (LocalServer server = new LocalServer(200, Map.of(), "never")) {
            Http2RequiredException overHttp11 = assertThrows(Http2RequiredException.class, () -> client(server, "true")
                    .encryptFileStream(new EncryptStreamRequest().kid("k1"), in, out, OverwritePolicy.FAIL_IF_EXISTS));
            Http2RequiredException disabled = assertThrows(Http2RequiredException.class, () -> client(server, "false")
                    .encryptFileStream(new EncryptStreamRequest().kid("k1"), in, out, OverwritePolicy.FAIL_IF_EXISTS));

            // Each message must name its own cause, which tells the two refusals apart.
            assertTrue(overHttp11.getMessage().contains("HTTP/1.1"));
            assertTrue(disabled.getMessage().contains("okhttp.http2.enabled=false"));
            // No request was recorded and no output file exists. Both refusals therefore leave
            // neither a request at the server nor a file at out.
            assertNull(server.method);
            assertFalse(Files.exists(out));
        }
    }
}
