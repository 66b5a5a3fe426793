/*
 * Builds, without sending, a multipart POST to the interoperability verify endpoint and returns
 * the raw OkHttp Call. createVerifyInteroperabilityCall requires kty and alg in the metadata model
 * and a readable file, then serializes the model with GsonProvider into a JSON metadata part and
 * attaches the file. It adds bearer auth headers from the shared ApiClient and builds the request
 * against the client's own HTTP client.
 */
package unnamed;

import co.alvovio.secure.client.model.SignatureUtilityApi;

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

/**
 * Client helper for POST /api/v3/interoperability/verify.
 *
 * <p>This API exposes the raw {@link Call} so the consumer can handle the
 * response itself.</p>
 */
public final class VerifyInteroperabilityApi {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");
    private final ApiClient apiClient;

    public VerifyInteroperabilityApi(final ApiClient apiClient) {
        // A null client fails at construction with a NullPointerException whose message is
        // apiClient.
        this.apiClient = Objects.requireNonNull(apiClient, "apiClient");
    }

    /**
     * Build a multipart request for the interoperability verifier.
     *
     * @param metadata JSON metadata part describing the envelope under test.
     * @param inputFile File to verify.
     * @return Configured {@link Call} ready to execute or enqueue.
     */
    public Call createVerifyInteroperabilityCall(
            final SignatureUtilityApi metadata,
            final File inputFile) throws ApiException {
        if (metadata == null) {
            throw new ApiException("Missing required parameter 'metadata'");
        }
        // kty and alg are checked in that order, so a model missing both reports kty first. Blank
        // means empty or whitespace only.
        if (metadata.getKty() == null || metadata.getKty().isBlank()) {
            throw new ApiException("Missing required parameter 'kty' in metadata");
        }
        if (metadata.getAlg() == null || metadata.getAlg().isBlank()) {
            throw new ApiException("Missing required parameter 'alg' in metadata");
        }
        if (inputFile == null) {
            throw new ApiException("Missing required parameter 'inputFile'");
        }
        // Existence is tested before readability, so a missing path reports that it does not exist
        // rather than that it is not readable.
        if (!inputFile.exists()) {
            throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        }
        if (!inputFile.canRead()) {
            throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());
        }

        // This endpoint sits under interoperability rather than crypto/stream, and it is joined to
        // the base path by plain concatenation.
        final String path = apiClient.getBasePath() + "/api/v3/interoperability/verify";

        apiClient.getJson();
        final MultipartStreamBody requestBody = MultipartStreamBody.builder()
                .addBytesPart(
                        "metadata",
                        "metadata.json",
                        JSON_MEDIA_TYPE,
                        GsonProvider.toJson(metadata).getBytes(StandardCharsets.UTF_8))
                .addFilePart("file", inputFile.getName(), inputFile)
                .build();

        // Apply the bearer auth settings to the request headers.
        final Headers.Builder headersBuilder = new Headers.Builder();
        final Map<String, String> headerParams = new HashMap<>();
        final Map<String, String> cookieParams = new HashMap<>();
        apiClient.updateParamsForAuth(
                new String[]{"bearerAuth"},
                new java.util.ArrayList<>(),
                headerParams,
                cookieParams,
                null,
                "POST",
                URI.create(path));

        // Each entry the auth step put in headerParams becomes one request header.
        headerParams.forEach(headersBuilder::add);

        final Request request = new Request.Builder()
                .url(path)
                .post(requestBody)
                .headers(headersBuilder.build())
                .build();
        // The Call has not been sent: the consumer executes or enqueues it and must close the
        // returned Response.
        return apiClient.getHttpClient().newCall(request);
    }
}
