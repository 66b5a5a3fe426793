/*
 * Builds, without sending, a multipart POST to the stream reencrypt endpoint that carries a JOSE
 * JSON header part and an envelope file. createReencryptCall checks its arguments and puts newKid
 * and the optional source override in the query string. It then builds the body, gets bearer auth
 * headers from the shared ApiClient and returns an OkHttp Call for the caller to execute or
 * enqueue.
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

/** Client helper for the reencrypt stream endpoint. */
public final class ReencryptStreamApi {

    private static final MediaType JOSE_JSON_MEDIA_TYPE = MediaType.get("application/jose+json; charset=UTF-8");

    private final ApiClient apiClient;

    public ReencryptStreamApi(final ApiClient apiClient) {
        // A null client fails here with NullPointerException, so the method below never has to
        // check it.
        this.apiClient = Objects.requireNonNull(apiClient);
    }

    public Call createReencryptCall(
            final String newKid,
            final String sourceKidOverride,
            final String jwetHeaderJson,
            final File inputFile) throws ApiException {
        // isBlank rejects empty and whitespace-only text, so a newKid of "  " fails with
        // ApiException before anything is built.
        if (newKid == null || newKid.isBlank()) {
            throw new ApiException("Missing newKid parameter");
        }
        if (jwetHeaderJson == null || jwetHeaderJson.isBlank()) {
            throw new ApiException("Missing JWET header JSON");
        }
        if (inputFile == null) {
            throw new ApiException("Missing envelope file");
        }

        final StringBuilder path = new StringBuilder(apiClient.getBasePath())
                .append("/api/v3/crypto/stream/reencrypt")
                .append("?newKid=").append(apiClient.encodeUriComponent(newKid));
        // A null or blank override leaves the parameter out. With newKid k2 and override k1 the
        // string ends in reencrypt?newKid=k2&sourceKidOverride=k1, and each value goes through
        // encodeUriComponent.
        if (sourceKidOverride != null && !sourceKidOverride.isBlank()) {
            path.append("&sourceKidOverride=").append(apiClient.encodeUriComponent(sourceKidOverride));
        }

        final MultipartStreamBody requestBody = MultipartStreamBody.builder()
                .addBytesPart(
                        "header",
                        "header.json",
                        JOSE_JSON_MEDIA_TYPE,
                        jwetHeaderJson.getBytes(StandardCharsets.UTF_8))
                .addFilePart("file", inputFile.getName(), inputFile)
                .build();

        final Headers.Builder headersBuilder = new Headers.Builder();
        final Map<String, String> headerParams = new HashMap<>();
        // Auth sees the full URL, including its query string, and only the entries it adds to
        // headerParams are copied onto the request.
        apiClient.updateParamsForAuth(
                new String[]{"bearerAuth"},
                new ArrayList<>(),
                headerParams,
                new HashMap<>(),
                null,
                "POST",
                URI.create(path.toString()));
        headerParams.forEach(headersBuilder::add);

        final Request request = new Request.Builder()
                .url(path.toString())
                .post(requestBody)
                .headers(headersBuilder.build())
                .build();
        return apiClient.getHttpClient().newCall(request);
    }

}
