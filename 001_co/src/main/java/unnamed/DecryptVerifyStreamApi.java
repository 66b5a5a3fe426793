/*
 * Prepares, without sending, a bearer-authenticated POST to the stream decrypt-verify endpoint. It
 * checks the header JSON and the file, builds a two-part streamed multipart body, lets ApiClient
 * fill the auth headers and wraps the result in an unexecuted OkHttp Call.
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

public final class DecryptVerifyStreamApi {

    private static final MediaType joseMediaType = MediaType.get("application/jose+json; charset=UTF-8");
    private final ApiClient apiClient;

    public DecryptVerifyStreamApi(ApiClient apiClient) {
        this.apiClient = Objects.requireNonNull(apiClient);
    }

    /**
     * JWE Çözme ve İmza Doğrulama (Stream).
     *
     * @param joweHeaderJson JWE'nin başlık (header) kısmı.
     * @param inputFile JWE zarf dosyası.
     * @return hazırlanan HTTP çağrısı.
     */
    public Call decryptVerify(String joweHeaderJson, File inputFile) throws ApiException {
        if (joweHeaderJson == null || joweHeaderJson.isBlank()) {
            throw new ApiException("Missing JWE header JSON");
        }
        if (inputFile == null) {
            throw new ApiException("Missing envelope file");
        }

        // The path is appended to the base path exactly as given, with no slash added or removed.
        String url = apiClient.getBasePath() + "/api/v3/crypto/stream/decrypt-verify";

        // Çok parçalı (multipart) gövdeyi oluştur
        MultipartStreamBody multipartBody = MultipartStreamBody.builder()
                .addBytesPart("header", "header.json", joseMediaType, joweHeaderJson.getBytes(StandardCharsets.UTF_8))
                .addFilePart("file", inputFile.getName(), inputFile)
                .build();

        // Başlıklar
        Headers.Builder headersBuilder = new Headers.Builder();
        // fillHeaders writes into this map for the bearerAuth scheme, and its entries are then
        // copied into the OkHttp headers.
        Map<String, String> headers = new HashMap<>();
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

        // The multipart body supplies its own Content-Type carrying the boundary, so no
        // Content-Type header is set here.
        Request request = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .headers(headersBuilder.build())
                .build();

        // The body is one-shot, so the request built here can be transmitted only once.
        return apiClient.getHttpClient().newCall(request);
    }
}
