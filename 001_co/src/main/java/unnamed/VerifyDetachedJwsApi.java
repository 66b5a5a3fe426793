/*
 * Builds, without sending, a multipart POST to the stream verify endpoint, pairing a detached JWS
 * from the request model with the file to check. createVerifyCall validates the model and file,
 * then serializes the model with GsonProvider as the metadata part and attaches the file. It adds
 * bearer auth headers from the shared ApiClient and returns an OkHttp Call for the caller to
 * execute or enqueue.
 */
package unnamed;

import co.alvovio.secure.client.model.VerifyDetachedJwsStreamRequest;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;

/** Client helper for {@code POST /api/v3/crypto/stream/verify}. */
public final class VerifyDetachedJwsApi {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");
    private final ApiClient apiClient;

    public VerifyDetachedJwsApi(final ApiClient apiClient) {
        this.apiClient = Objects.requireNonNull(apiClient, "apiClient");
    }

    public Call createVerifyCall(
            final VerifyDetachedJwsStreamRequest metadata,
            final File inputFile) throws ApiException {
        if (metadata == null) {
            throw new ApiException("Missing required parameter 'metadata'");
        }
        // detachedJws is the one model field checked here. A null or whitespace-only value throws
        // ApiException before the file is examined.
        if (metadata.getDetachedJws() == null || metadata.getDetachedJws().isBlank()) {
            throw new ApiException("Missing required parameter 'detachedJws' in metadata");
        }
        if (inputFile == null) {
            throw new ApiException("Missing required parameter 'inputFile'");
        }
        // Missing and unreadable files are reported separately, each with the absolute path.
        if (!inputFile.exists()) {
            throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        }
        if (!inputFile.canRead()) {
            throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());
        }

        final String path = apiClient.getBasePath() + "/api/v3/crypto/stream/verify";
        apiClient.getJson();
        // The metadata bytes are UTF-8 to match the charset declared in JSON_MEDIA_TYPE.
        final MultipartStreamBody requestBody = MultipartStreamBody.builder()
                .addBytesPart(
                        "metadata",
                        "metadata.json",
                        JSON_MEDIA_TYPE,
                        GsonProvider.toJson(metadata).getBytes(StandardCharsets.UTF_8))
                .addFilePart("file", inputFile.getName(), inputFile)
                .build();

        final Headers.Builder headersBuilder = new Headers.Builder();
        final Map<String, String> headerParams = new HashMap<>();
        // Only header entries written by the auth step are used. URI.create throws
        // IllegalArgumentException if path is not a valid URI.
        apiClient.updateParamsForAuth(
                new String[]{"bearerAuth"},
                new java.util.ArrayList<>(),
                headerParams,
                new HashMap<>(),
                null,
                "POST",
                URI.create(path));
        headerParams.forEach(headersBuilder::add);

        final Request request = new Request.Builder()
                .url(path)
                .post(requestBody)
                .headers(headersBuilder.build())
                .build();
        return apiClient.getHttpClient().newCall(request);
    }
}
