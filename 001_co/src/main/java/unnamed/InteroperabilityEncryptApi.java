/*
 * Prepares an authenticated POST to the interoperability encrypt endpoint that uploads a file with
 * CryptoUtilityApi metadata. Checks run in order: metadata, its kty, its alg, then the file's
 * presence, existence and readability, each failing with its own ApiException message. The
 * metadata becomes a JSON part and the file a streamed part of one multipart body, and the
 * unexecuted Call is returned.
 */
package unnamed;

import co.alvovio.secure.client.model.CryptoUtilityApi;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;

public final class InteroperabilityEncryptApi {
    private static final MediaType jsonMediaType = MediaType.get("application/json; charset=UTF-8");
    private final ApiClient apiClient;

    public InteroperabilityEncryptApi(ApiClient apiClient) {
        this.apiClient = Objects.requireNonNull(apiClient, "apiClient");
    }

    public Call encrypt(CryptoUtilityApi metadata, File inputFile) throws ApiException {
        if (metadata == null)
            throw new ApiException("Missing required parameter 'metadata'");
        // kty and alg must both be non-blank, and the first missing one is reported; with neither
        // set, the message names kty.
        if (metadata.getKty() == null || metadata.getKty().isBlank())
            throw new ApiException("Missing required parameter 'kty' in metadata");
        if (metadata.getAlg() == null || metadata.getAlg().isBlank())
            throw new ApiException("Missing required parameter 'alg' in metadata");
        if (inputFile == null)
            throw new ApiException("Missing required parameter 'inputFile'");
        if (!inputFile.exists())
            throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        if (!inputFile.canRead())
            throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());
        // Unlike the stream APIs, this endpoint sits under /api/v3/interoperability.
        String url = apiClient.getBasePath() + "/api/v3/interoperability/encrypt";
        apiClient.prepareRequest();
        MultipartStreamBody multipartBody = MultipartStreamBody.builder()
                .addBytesPart("metadata", "metadata.json", jsonMediaType, GsonProvider.serialize(metadata).getBytes(StandardCharsets.UTF_8))
                .addFilePart("file", inputFile.getName(), inputFile)
                .build();
        Headers.Builder headersBuilder = new Headers.Builder();
        Map<String, String> headers = new HashMap<>();
        // Authentication uses the bearerAuth scheme only.
        apiClient.fillHeaders(new String[]{"bearerAuth"}, new ArrayList<>(), headers, new HashMap<>(), null, "POST", URI.create(url));
        headers.forEach(headersBuilder::add);
        Request request = new Request.Builder().url(url).post(multipartBody).headers(headersBuilder.build()).build();
        // Executing the Call starts the background upload of the multipart body.
        return apiClient.getHttpClient().newCall(request);
    }
}
