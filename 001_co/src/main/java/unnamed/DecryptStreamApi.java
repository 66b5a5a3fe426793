/*
 * Prepares, without sending, a bearer-authenticated POST to the stream decrypt endpoint. The
 * request carries a JOSE header JSON string and an envelope file as a streamed multipart body.
 * Arguments are checked first. The body, headers and request are then built from the ApiClient's
 * base path, header filling and HTTP client, and the caller executes the returned Call.
 */
package unnamed;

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

public final class DecryptStreamApi {
    private static final MediaType joseMediaType = MediaType.get("application/jose+json; charset=UTF-8");
    private static final MediaType octetStreamMediaType = MediaType.get("application/octet-stream");
    private final ApiClient apiClient;

    public DecryptStreamApi(ApiClient apiClient) {
        this.apiClient = Objects.requireNonNull(apiClient);
    }

    public Call decrypt(String joseHeaderJson, File inputFile) throws ApiException {
        // A blank header, either empty or only whitespace, is refused before anything is built.
        if (joseHeaderJson == null || joseHeaderJson.isBlank()) {
            throw new ApiException("Missing JWET header JSON");
        }
        // Only null is checked here; the file is opened later, when the body is written.
        if (inputFile == null) {
            throw new ApiException("Missing envelope file");
        }

        String url = apiClient.getBasePath() + "/api/v3/crypto/stream/decrypt";

        MultipartStreamBody multipartBody = MultipartStreamBody.builder()
                .addBytesPart("header", "header.json", joseMediaType, joseHeaderJson.getBytes(StandardCharsets.UTF_8))
                .addFilePart("file", inputFile.getName(), inputFile)
                .build();

        Headers.Builder headersBuilder = new Headers.Builder();
        Map<String, String> headers = new HashMap<>();
        // Only the headers map is read back; the other collections passed in are throwaway.
        apiClient.fillHeaders(
                new String[]{"bearerAuth"},
                new ArrayList<>(),
                headers,
                new HashMap<>(),
                null,
                "POST",
                URI.create(url)
        );
        headers.forEach(headersBuilder::add);

        Request request = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .headers(headersBuilder.build())
                .build();

        // Nothing is sent until the caller executes or enqueues this Call.
        return apiClient.getHttpClient().newCall(request);
    }
}
