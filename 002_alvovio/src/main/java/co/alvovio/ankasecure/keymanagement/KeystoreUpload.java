/*
 * Uploads a keystore file for import or analysis as a hand-built multipart POST. It still relies
 * on the generated client's base path, HTTP client and deserializer. Both entry points call send,
 * passing only a different label, URL suffix and response type. send reads the whole file into
 * memory and encodes the password to UTF-8 bytes. It then posts the metadata, keystore and
 * optional password parts to the tenant's keys path and deserializes a successful reply. A refused
 * reply is turned into an exception by ProblemMapper. The password bytes are zeroed in a finally
 * block whatever the outcome.
 */
package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.exception.KeyManagementSdkException;
import co.alvovio.ankasecure.keymanagement.security.SecretChars;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;
import co.alvovio.keymanagement.client.keymanagement.model.KeystoreAnalysisResponse;
import co.alvovio.keymanagement.client.keymanagement.model.KeystoreImportResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads an external keystore as a multipart body (file part + password part). The request is hand-built
 * on the SDK's own HTTP client, and the password bytes are cleared as soon as the call returns.
 */
final class KeystoreUpload {

    /**
     * Content type of the metadata part; the metadata string itself is sent unchecked.
     */
    private static final MediaType JSON = MediaType.get("application/json");
    private static final MediaType OCTETS = MediaType.get("application/octet-stream");

    private final ApiClient client;

    KeystoreUpload(ApiClient client) {
        this.client = Objects.requireNonNull(client, "client");
    }

    /**
     * With suffix "/import-keystore" and base path B, the POST goes to B +
     * "/api/v3/admin/tenants/{tenantId}/keys/import-keystore".
     */
    KeystoreImportResponse importKeystore(UUID tenantId, Path keystore, String metadata, SecretChars password) {
        return send("Keystore import", "/import-keystore", tenantId, keystore, metadata, password,
                KeystoreImportResponse.class);
    }

    KeystoreAnalysisResponse analyzeKeystore(UUID tenantId, Path keystore, String metadata, SecretChars password) {
        return send("Keystore analysis", "/import-keystore/analyze", tenantId, keystore, metadata, password,
                KeystoreAnalysisResponse.class);
    }

    private <T> T send(String operation, String suffix, UUID tenantId, Path keystore, String metadata,
            SecretChars password, Type responseType) {
        Objects.requireNonNull(keystore, "keystore");
        Objects.requireNonNull(metadata, "metadata");

        final byte[] keystoreBytes;
        try {
            // The file is read before the password is encoded. A read failure therefore throws
            // while no password bytes exist yet, and the finally block below has nothing to clear.
            keystoreBytes = Files.readAllBytes(keystore);
        } catch (IOException e) {
            throw new KeyManagementSdkException(operation + " failed: the keystore file cannot be read", e);
        }
        // The password travels as UTF-8 bytes in a binary part, cleared once the call returns.
        final byte[] passwordBytes = password == null ? null : utf8(password.chars());
        try {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("metadata", "metadata.json", RequestBody.create(metadata, JSON))
                    .addFormDataPart("keystore", keystore.getFileName().toString(),
                            RequestBody.create(keystoreBytes, OCTETS));
            if (passwordBytes != null) {
                body.addFormDataPart("password", "password", RequestBody.create(passwordBytes, OCTETS));
            }
            Request request = new Request.Builder()
                    .url(client.getBasePath() + "/api/v3/admin/tenants/" + tenantId + "/keys" + suffix)
                    .header("Accept", "application/json")
                    .post(body.build())
                    .build();
            // try-with-resources closes the response on every path, including the error-body read
            // and the throws inside it.
            try (Response response = client.getHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // The error body is kept so the ApiException handed to ProblemMapper carries
                    // the status, headers and server payload.
                    String payload = response.body() == null ? null : response.body().string();
                    throw ProblemMapper.refused(operation,
                            new ApiException(response.code(), response.headers().toMultimap(), payload));
                }
                return client.deserialize(response, responseType);
            } catch (IOException e) {
                // Any IOException in this block ends up here, including a failed execute or a
                // failed read of the error body, and all get the same "unreachable" message.
                throw new KeyManagementSdkException(operation + " failed: the Admin API is unreachable", e);
            } catch (ApiException e) {
                // An ApiException raised while deserializing a successful reply is mapped the same
                // way as a refused status.
                throw ProblemMapper.refused(operation, e);
            }
        } finally {
            if (passwordBytes != null) {
                // Runs whether the request succeeds, is refused or fails, so the encoded password
                // does not outlive the call.
                Arrays.fill(passwordBytes, (byte) 0);
            }
        }
    }

    private static byte[] utf8(char[] chars) {
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        // Only remaining() bytes are copied because the encoder's buffer can be larger than the
        // encoded text. For example, "ab€" encodes to 5 bytes (1 + 1 + 3).
        byte[] out = new byte[encoded.remaining()];
        encoded.get(out);
        // Clear the scratch buffer's array when it is heap-backed (array() would throw on a direct buffer).
        if (encoded.hasArray()) {
            Arrays.fill(encoded.array(), (byte) 0);
        }
        return out;
    }
}
