/*
 * Prepares an authenticated POST that uploads a file to the stream encrypt endpoint together with
 * its JSON metadata. The metadata, its kid and the file are checked first. The metadata is then
 * serialized with GsonProvider into a part named metadata, and the file streams in a part named
 * file. The returned Call has not yet been executed.
 */
package unnamed;

import co.alvovio.secure.client.model.EncryptStreamRequest;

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

public final class EncryptStreamApi {
    private static final MediaType jsonMediaType = MediaType.get("application/json; charset=UTF-8");
    private final ApiClient apiClient;

    public EncryptStreamApi(ApiClient apiClient) {
        this.apiClient = Objects.requireNonNull(apiClient, "apiClient");
    }

    public Call encrypt(EncryptStreamRequest metadata, File inputFile) throws ApiException {
        if (metadata == null)
            throw new ApiException("Missing required parameter 'metadata'");
        // A kid that is null, empty or whitespace-only stops the call here, before the file is
        // examined.
        if (metadata.getKid() == null || metadata.getKid().isBlank())
            throw new ApiException("Missing required parameter 'kid' in metadata");
        if (inputFile == null)
            throw new ApiException("Missing required parameter 'inputFile'");
        // Existence and readability are checked only at this moment; if the file changes size
        // before sending, the body's byte-count check fails the upload.
        if (!inputFile.exists())
            throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        if (!inputFile.canRead())
            throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());
        String url = apiClient.getBasePath() + "/api/v3/crypto/stream/encrypt";
        apiClient.prepareRequest();
        // The metadata is serialized once, here, so changes made later to the request object do
        // not reach the upload.
        MultipartStreamBody multipartBody = MultipartStreamBody.builder()
                .addBytesPart("metadata", "metadata.json", jsonMediaType, GsonProvider.serialize(metadata).getBytes(StandardCharsets.UTF_8))
                .addFilePart("file", inputFile.getName(), inputFile)
                .build();
        Headers.Builder headersBuilder = new Headers.Builder();
        Map<String, String> headers = new HashMap<>();
        apiClient.fillHeaders(new String[]{"bearerAuth"}, new ArrayList<>(), headers, new HashMap<>(), null, "POST", URI.create(url));
        headers.forEach(headersBuilder::add);
        Request request = new Request.Builder().url(url).post(multipartBody).headers(headersBuilder.build()).build();
        return apiClient.getHttpClient().newCall(request);
    }
}
