/*
 * Runs the generated API classes (CryptoApi, KeyManagementApi, PqcApi) against a LocalServer with
 * one canned answer. Each test checks both what reached the wire and how the answer or failure was
 * mapped. The client helper points an ApiClient from ApiClientFactory at the server and casts the
 * "bearerAuth" authentication to BearerAuth to set the token. The handshake test builds PqcApi
 * from ClientSettings instead. Errors surface as ApiException carrying the HTTP status, raw body
 * and response headers. When nothing answers, the code is 0 and the IOException is kept as the
 * cause.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.secure.client.model.EncryptJweResponse;
import co.alvovio.secure.client.model.EncryptRequest;
import co.alvovio.secure.client.model.KeySummaryResponse;
import co.alvovio.secure.client.model.ReencryptJweRequest;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ApiClientTest {

    private static ApiClient client(LocalServer server, String token) {
        ApiClient client = ApiClientFactory.create();
        client.setBasePath(server.baseUrl());
        ((BearerAuth) client.getAuthentication("bearerAuth")).setBearerToken(token);
        return client;
    }

    @Test
    void compactEncryptPostsJsonWithBearerAndReadsTheAnswer() throws Exception {
        String answer = "{\"jweToken\":{\"protected\":\"eyJ9\",\"recipients\":[{\"header\":{\"kid\":\"k1\"},"
                + "\"encrypted_key\":\"a\"}],\"iv\":\"b\",\"ciphertext\":\"c\",\"tag\":\"d\"},"
                + "\"keyRequested\":\"k1\",\"materialVersion\":2,\"algorithmUsed\":\"ML-KEM-768\",\"warnings\":[]}";
        try (LocalServer server = new LocalServer(200, Map.of("Content-Type", "application/json"), answer)) {
            EncryptJweResponse rsp = new CryptoApi(client(server, "tok"))
                    .encryptData2(new EncryptRequest().kid("k1").data("aGk="));

            assertEquals("POST", server.method);
            assertEquals("/api/v3/crypto/encrypt", server.rawPath);
            assertEquals("Bearer tok", server.header("Authorization"));
            // Bodies are compared as parsed JSON, so member order and whitespace do not affect the
            // result.
            assertEquals(JsonParser.parseString("{\"kid\":\"k1\",\"data\":\"aGk=\"}"),
                    JsonParser.parseString(server.requestBody));
            assertEquals("k1", rsp.getKeyRequested());
            assertEquals(2, rsp.getMaterialVersion());
        }
    }

    @Test
    void errorStatusKeepsCodeRetryAfterAndProblemBody() throws Exception {
        String problem = "{\"type\":\"about:blank\",\"status\":413,\"detail\":\"too large\"}";
        try (LocalServer server = new LocalServer(413,
                Map.of("Content-Type", "application/problem+json", "Retry-After", "120"), problem)) {
            ApiException e = assertThrows(ApiException.class,
                    () -> new KeyManagementApi(client(server, "tok")).getKeyMetadata("k 1"));

            // The key id "k 1" contains a space, which must reach the server percent-encoded as
            // %20. rawPath keeps that encoding.
            assertEquals("/api/v3/key-management/keys/k%201/metadata", server.rawPath);
            assertEquals(413, e.getCode());
            assertEquals(problem, e.getResponseBody());
            // The server sent "Retry-After", but the test looks it up as "retry-after", so the
            // header map is expected to use lower-case names.
            assertEquals(List.of("120"), e.getResponseHeaders().get("retry-after"));
        }
    }

    @Test
    void transportFailureHasCodeZeroAndTheIoCause() throws Exception {
        // Binding port 0 and then closing the socket leaves a port that was free a moment ago.
        // Nothing listens there, so the connection is expected to fail.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ApiClient client = ApiClientFactory.create().setBasePath("http://127.0.0.1:" + port);

        ApiException e = assertThrows(ApiException.class, () -> new KeyManagementApi(client).getKeyMetadata("k1"));

        // Code 0 means no HTTP status was received at all.
        assertEquals(0, e.getCode());
        assertInstanceOf(IOException.class, e.getCause());
    }

    @Test
    void strictModelRejectsAnUnknownKeyInTheNestedJwe() throws Exception {
        // "extra" is not a member of the nested JWE model. Strict parsing turns it into an
        // ApiException that keeps status 200 and names the member in its message.
        String answer = "{\"jweToken\":{\"protected\":\"p\",\"recipients\":[],\"iv\":\"i\",\"ciphertext\":\"c\","
                + "\"tag\":\"t\",\"extra\":1}}";
        try (LocalServer server = new LocalServer(200, Map.of("Content-Type", "application/json"), answer)) {
            ApiException e = assertThrows(ApiException.class,
                    () -> new CryptoApi(client(server, "tok")).reencryptData3(new ReencryptJweRequest().newKid("k2")));

            assertEquals(200, e.getCode());
            assertTrue(e.getMessage().contains("extra"));
        }
    }

    @Test
    void undeclaredEnumValueReadsAsTheUnknownConstant() throws Exception {
        try (LocalServer server = new LocalServer(200, Map.of("Content-Type", "application/json"),
                "{\"kid\":\"k1\",\"status\":\"FROZEN\",\"origin\":\"IMPORTED\"}")) {
            KeySummaryResponse rsp = new KeyManagementApi(client(server, "tok")).getKeyMetadata("k1");

            // FROZEN is not a declared status, so it reads as UNKNOWN_DEFAULT_OPEN_API instead of
            // failing the whole response. The declared IMPORTED origin still maps normally.
            assertEquals(KeySummaryResponse.StatusEnum.UNKNOWN_DEFAULT_OPEN_API, rsp.getStatus());
            assertEquals(KeySummaryResponse.OriginEnum.IMPORTED, rsp.getOrigin());
        }
    }

    @Test
    void handshakeSendsTheKeyWithoutTokenAndFailuresKeepTheStatus() throws Exception {
        try (LocalServer server = new LocalServer(200, Map.of("Content-Type", "application/json"),
                "{\"sessionId\":\"s1\",\"ciphertextBase64\":\"AAE=\"}")) {
            ClientSettings settings = ClientSettingsFactory.create();
            settings.setBasePath(server.baseUrl());
            PqcHandshakeRequest request = new PqcHandshakeRequest();
            request.setClientPublicKeyBase64("cHVi");
            request.setAlgorithm("ML-KEM-768");

            PqcHandshakeResponse rsp = new PqcApi(settings).initializeHandshake(request);

            assertEquals("/api/pqc-handshake/init", server.rawPath);
            // No token is configured on these settings, and the request must carry no
            // Authorization header at all.
            assertNull(server.header("Authorization"));
            assertEquals(JsonParser.parseString("{\"clientPublicKeyBase64\":\"cHVi\",\"algorithm\":\"ML-KEM-768\"}"),
                    JsonParser.parseString(server.requestBody));
            assertEquals("s1", rsp.getSessionId());
            assertEquals("AAE=", rsp.getCiphertextBase64());
        }
        try (LocalServer server = new LocalServer(503, Map.of(), "down")) {
            ClientSettings settings = ClientSettingsFactory.create();
            settings.setBasePath(server.baseUrl());
            PqcHandshakeException e = assertThrows(PqcHandshakeException.class,
                    () -> new PqcApi(settings).initializeHandshake(new PqcHandshakeRequest()));
            // A non-2xx handshake answer becomes a PqcHandshakeException that keeps the status,
            // 503, and the raw body "down".
            assertEquals(503, e.getCode());
            assertEquals("down", e.getResponseBody());
        }
    }
}
