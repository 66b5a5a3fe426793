/*
 * Builds, without sending, a multipart POST to the stream sign endpoint. createSignCall validates
 * the request model and file, then serializes the model with GsonProvider into a JSON metadata
 * part and attaches the file. It adds bearer auth headers from the shared ApiClient and returns an
 * OkHttp Call that the caller must execute or enqueue.
 */
package unnamed;

import co.alvovio.secure.client.model.SignStreamRequest;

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

/**
 * Client helper for POST /api/v3/crypto/stream/sign.
 */
public final class SignStreamApi {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");
    private final ApiClient apiClient;

    public SignStreamApi(final ApiClient apiClient) {
        this.apiClient = Objects.requireNonNull(apiClient, "apiClient");
    }

    public Call createSignCall(
            final SignStreamRequest metadata,
            final File inputFile) throws ApiException {
        if (metadata == null) {
            throw new ApiException("Missing required parameter 'metadata'");
        }
        // Only kid is required inside the model. A null or blank value such as "  " throws
        // ApiException, and other fields are serialized as they are.
        if (metadata.getKid() == null || metadata.getKid().isBlank()) {
            throw new ApiException("Missing required parameter 'kid' in metadata");
        }
        if (inputFile == null) {
            throw new ApiException("Missing required parameter 'inputFile'");
        }
        // The file must exist and be readable when the call is built, and each failure reports the
        // absolute path.
        if (!inputFile.exists()) {
            throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        }
        if (!inputFile.canRead()) {
            throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());
        }

        final String path = apiClient.getBasePath() + "/api/v3/crypto/stream/sign";
        apiClient.getJson();
        // The metadata part is named metadata with filename metadata.json. The file part takes the
        // file's own name, for example data.bin for a file at some/dir/data.bin.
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
        // Auth is computed against the exact POST URL, and only headers it writes into
        // headerParams are copied onto the request.
        apiClient.updateParamsForAuth(
                new String[]{"bearerAuth"},
                new ArrayList<>(),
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
