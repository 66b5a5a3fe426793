/*
 * Builds, without sending, a multipart POST to the stream resign endpoint. createResignCall
 * validates the request model and the file on disk, then serializes the model with GsonProvider as
 * a JSON metadata part and attaches the file as a second part. It adds bearer auth headers from
 * the shared ApiClient and returns an OkHttp Call for the caller to execute or enqueue.
 */
package unnamed;

import co.alvovio.secure.client.model.ResignDetachedJwsStreamRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;

/** Client helper for {@code POST /api/v3/crypto/stream/resign}. */
public final class ResignDetachedJwsApi {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");
    private final ApiClient apiClient;

    public ResignDetachedJwsApi(final ApiClient apiClient) {
        this.apiClient = Objects.requireNonNull(apiClient, "apiClient");
    }

    public Call createResignCall(
            final ResignDetachedJwsStreamRequest metadata,
            final File inputFile) throws ApiException {
        if (metadata == null) {
            throw new ApiException("Missing required parameter 'metadata'");
        }
        // oldJws and newKid must both be non-null and not blank. Each failing check throws
        // ApiException naming that field, and oldJws is checked first.
        if (metadata.getOldJws() == null || metadata.getOldJws().isBlank()) {
            throw new ApiException("Missing required parameter 'oldJws' in metadata");
        }
        if (metadata.getNewKid() == null || metadata.getNewKid().isBlank()) {
            throw new ApiException("Missing required parameter 'newKid' in metadata");
        }
        if (inputFile == null) {
            throw new ApiException("Missing required parameter 'inputFile'");
        }
        // The file is checked before the body is built, so a missing or unreadable path fails here
        // with its absolute path in the message.
        if (!inputFile.exists()) {
            throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        }
        if (!inputFile.canRead()) {
            throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());
        }

        // URI.create below parses this string and throws IllegalArgumentException, not
        // ApiException, if it is not a valid URI.
        final String path = apiClient.getBasePath() + "/api/v3/crypto/stream/resign";
        apiClient.getJson();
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
        apiClient.updateParamsForAuth(
                new String[]{"bearerAuth"},
                new ArrayList<>(),
                headerParams,
                new HashMap<>(),
                null,
                "POST",
                java.net.URI.create(path));
        // Each entry the auth step put into headerParams becomes one request header.
        headerParams.forEach(headersBuilder::add);

        final Request request = new Request.Builder()
                .url(path)
                .post(requestBody)
                .headers(headersBuilder.build())
                .build();
        return apiClient.getHttpClient().newCall(request);
    }
}
