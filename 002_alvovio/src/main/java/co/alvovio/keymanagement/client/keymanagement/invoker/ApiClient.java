package co.alvovio.keymanagement.client.keymanagement.invoker;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP client of the Key Management API: builds the calls of the {@code *Api} classes on one
 * {@link OkHttpClient}, runs them, and turns the answers into bodies or {@link ApiException}s.
 */
public class ApiClient {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private String basePath = "http://localhost";
    private String bearerToken;
    private OkHttpClient httpClient = new OkHttpClient();
    private OkHttpClient verifyingClient;

    public String getBasePath() {
        return basePath;
    }

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public ApiClient setConnectTimeout(int connectionTimeout) {
        httpClient = httpClient.newBuilder().connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS).build();
        return this;
    }

    public ApiClient setReadTimeout(int readTimeout) {
        httpClient = httpClient.newBuilder().readTimeout(readTimeout, TimeUnit.MILLISECONDS).build();
        return this;
    }

    public ApiClient setWriteTimeout(int writeTimeout) {
        httpClient = httpClient.newBuilder().writeTimeout(writeTimeout, TimeUnit.MILLISECONDS).build();
        return this;
    }

    /**
     * With {@code false}, every certificate and host name is accepted (development against
     * self-signed endpoints only).
     */
    public ApiClient setVerifyingSsl(boolean verifyingSsl) {
        if (!verifyingSsl) {
            if (verifyingClient == null) {
                verifyingClient = httpClient;
            }
            httpClient = trustingAll(httpClient);
        } else if (verifyingClient != null) {
            httpClient = httpClient.newBuilder()
                    .sslSocketFactory(verifyingClient.sslSocketFactory(), verifyingClient.x509TrustManager())
                    .hostnameVerifier(verifyingClient.hostnameVerifier())
                    .build();
            verifyingClient = null;
        }
        return this;
    }

    /** A static bearer token sent on every call; {@code null} sends none. */
    public ApiClient setBearerToken(String bearerToken) {
        this.bearerToken = bearerToken;
        return this;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public ApiClient setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
        return this;
    }

    /** Percent-encodes one path segment ({@code /} and {@code :} included). */
    public String escapeString(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Builds a call on {@code basePath + path}.
     *
     * @param body serialized as JSON; {@code null} sends no body (an empty one for POST, PUT and PATCH)
     * @param headers extra headers, a {@code Content-Type} among them overriding JSON; may be null
     * @param queryParams name, value, name, value...; null values are left out and a collection
     *        repeats its name once per element
     */
    public Call buildCall(String method, String path, Object body, Map<String, String> headers,
            Object... queryParams) {
        HttpUrl.Builder url = HttpUrl.get(basePath + path).newBuilder();
        for (int i = 0; i + 1 < queryParams.length; i += 2) {
            String name = (String) queryParams[i];
            Object value = queryParams[i + 1];
            if (value instanceof Collection<?> values) {
                for (Object item : values) {
                    url.addQueryParameter(name, String.valueOf(item));
                }
            } else if (value != null) {
                url.addQueryParameter(name, String.valueOf(value));
            }
        }
        Request.Builder request = new Request.Builder().url(url.build()).header("Accept", "application/json");
        MediaType contentType = JSON_MEDIA_TYPE;
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                    contentType = MediaType.get(header.getValue());
                } else if (header.getValue() != null) {
                    request.header(header.getKey(), header.getValue());
                }
            }
        }
        if (bearerToken != null) {
            request.header("Authorization", "Bearer " + bearerToken);
        }
        RequestBody requestBody = null;
        if (body != null) {
            requestBody = RequestBody.create(JSON.getGson().toJson(body), contentType);
        } else if (!"GET".equals(method) && !"DELETE".equals(method)) {
            requestBody = RequestBody.create(new byte[0], contentType);
        }
        return httpClient.newCall(request.method(method, requestBody).build());
    }

    /** Runs a call whose answer has no body to read. */
    public <T> ApiResponse<T> execute(Call call) throws ApiException {
        return execute(call, null);
    }

    /**
     * Runs a call: a 2xx gives its body read as {@code returnType} ({@code null} for no return
     * type or a 204); any other status throws an {@link ApiException} carrying the answer, and an
     * I/O failure one with code 0.
     */
    public <T> ApiResponse<T> execute(Call call, Type returnType) throws ApiException {
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                ResponseBody body = response.body();
                throw new ApiException(response.code(), response.headers().toMultimap(),
                        body == null ? null : body.string());
            }
            if (returnType == null || response.code() == 204) {
                return new ApiResponse<>(null);
            }
            return new ApiResponse<>(deserialize(response, returnType));
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }

    /** Reads a successful answer's JSON body as {@code returnType}; an empty body gives null. */
    public <T> T deserialize(Response response, Type returnType) throws ApiException {
        String text = null;
        try {
            ResponseBody body = response.body();
            text = body == null ? null : body.string();
            if (text == null || text.isBlank()) {
                return null;
            }
            return JSON.getGson().fromJson(text, returnType);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (RuntimeException e) {
            throw new ApiException("The response body cannot be read as " + returnType.getTypeName(),
                    response.code(), response.headers().toMultimap(), text);
        }
    }

    private static OkHttpClient trustingAll(OkHttpClient client) {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {trustAll}, new SecureRandom());
            return client.newBuilder()
                    .sslSocketFactory(context.getSocketFactory(), trustAll)
                    .hostnameVerifier((host, session) -> true)
                    .build();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No TLS context available", e);
        }
    }
}
