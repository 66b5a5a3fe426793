/*
 * Prepares an authenticated POST that sends a PKCS#7 file and its analysis options to the
 * migration analyze endpoint. After the null, existence and readability checks, the options are
 * serialized to JSON as the metadata part. The file is streamed as the file part of the same
 * multipart body, and the returned Call is not yet sent.
 */
package unnamed;

import co.alvovio.secure.client.model.Pkcs7AnalysisStreamRequest;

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

public final class Pkcs7AnalysisStreamApi {
    private static final MediaType jsonMediaType = MediaType.get("application/json; charset=UTF-8");
    private final ApiClient apiClient;

    public Pkcs7AnalysisStreamApi(ApiClient apiClient) {
        this.apiClient = Objects.requireNonNull(apiClient, "apiClient");
    }

    /**
     * The parameters take the file first, but the body always places metadata before file.
     */
    public Call analyzePkcs7(File inputFile, Pkcs7AnalysisStreamRequest metadata) throws ApiException {
        // Unlike the encrypt APIs, no metadata field is checked here, and any non-null request is
        // serialized as it is.
        if (metadata == null)
            throw new ApiException("Missing required parameter 'metadata'");
        if (inputFile == null)
            throw new ApiException("Missing required parameter 'inputFile'");
        if (!inputFile.exists())
            throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        if (!inputFile.canRead())
            throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());
        String url = apiClient.getBasePath() + "/api/v3/migration/stream/analyze-pkcs7";
        apiClient.prepareRequest();
        MultipartStreamBody multipartBody = MultipartStreamBody.builder()
                .addBytesPart("metadata", "metadata.json", jsonMediaType, GsonProvider.serialize(metadata).getBytes(StandardCharsets.UTF_8))
                .addFilePart("file", inputFile.getName(), inputFile)
                .build();
        Headers.Builder headersBuilder = new Headers.Builder();
        Map<String, String> headers = new HashMap<>();
        // Headers come only from fillHeaders for bearerAuth; the body adds its own content type.
        apiClient.fillHeaders(new String[]{"bearerAuth"}, new ArrayList<>(), headers, new HashMap<>(), null, "POST", URI.create(url));
        headers.forEach(headersBuilder::add);
        Request request = new Request.Builder().url(url).post(multipartBody).headers(headersBuilder.build()).build();
        // The multipart body is one-shot and is written on a background thread once the Call runs.
        return apiClient.getHttpClient().newCall(request);
    }
}
