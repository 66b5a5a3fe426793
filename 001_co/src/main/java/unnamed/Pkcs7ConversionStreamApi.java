/*
 * Prepares an authenticated POST that converts a PKCS#7 file to JOSE, sending JSON metadata and
 * the file as multipart form data. Unlike the sibling stream APIs, it builds the body with
 * OkHttp's MultipartBody and streams the file through FileRequestBody. The body is therefore
 * written directly inside writeTo rather than on a background thread, and it is not one-shot.
 */
package unnamed;

import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;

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
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class Pkcs7ConversionStreamApi {
    private static final MediaType jsonMediaType = MediaType.get("application/json; charset=UTF-8");
    private final ApiClient apiClient;

    public Pkcs7ConversionStreamApi(ApiClient apiClient) {
        this.apiClient = Objects.requireNonNull(apiClient, "apiClient");
    }

    public Call convertPkcs7ToJose(Pkcs7ConversionStreamRequest metadata, File inputFile) throws ApiException {
        if (metadata == null)
            throw new ApiException("Missing required parameter 'metadata'");
        if (inputFile == null)
            throw new ApiException("Missing required parameter 'inputFile'");
        if (!inputFile.exists())
            throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        if (!inputFile.canRead())
            throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());
        String url = apiClient.getBasePath() + "/api/v3/migration/stream/convert-pkcs7-to-jose";
        // FORM sets the multipart/form-data type, and OkHttp picks its own random boundary.
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        apiClient.prepareRequest();
        // The metadata bytes are fixed now, while the file part's size is read from disk whenever
        // OkHttp asks for the body length.
        bodyBuilder.addFormDataPart("metadata", "metadata.json", RequestBody.create(GsonProvider.serialize(metadata).getBytes(StandardCharsets.UTF_8), jsonMediaType));
        bodyBuilder.addFormDataPart("file", inputFile.getName(), new FileRequestBody(inputFile));
        MultipartBody body = bodyBuilder.build();
        Headers.Builder headersBuilder = new Headers.Builder();
        Map<String, String> headers = new HashMap<>();
        apiClient.fillHeaders(new String[]{"bearerAuth"}, new ArrayList<>(), headers, new HashMap<>(), null, "POST", URI.create(url));
        headers.forEach(headersBuilder::add);
        Request request = new Request.Builder().url(url).post(body).headers(headersBuilder.build()).build();
        // The file is reopened on each write, so this body can be written again if OkHttp retries.
        return apiClient.getHttpClient().newCall(request);
    }
}
