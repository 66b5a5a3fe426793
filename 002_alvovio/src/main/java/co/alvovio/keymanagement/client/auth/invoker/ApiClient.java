package co.alvovio.keymanagement.client.auth.invoker;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP client of the Auth API: builds the calls of {@code TokenManagementApi} (form-encoded or
 * JSON), runs them synchronously or in the background, and reads JSON answers.
 */
public class ApiClient {

    private static final String JSON_MIME = "application/json";
    private static final Gson GSON = new Gson();

    private String basePath = "http://localhost";
    private OkHttpClient httpClient = new OkHttpClient();
    private OkHttpClient verifyingClient;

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

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public ApiClient setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
        return this;
    }

    /** The JSON type when one is offered, else all of them joined; null for none. */
    public String selectHeaderAccept(String[] accepts) {
        if (accepts.length == 0) {
            return null;
        }
        for (String accept : accepts) {
            if (JSON_MIME.equalsIgnoreCase(accept)) {
                return accept;
            }
        }
        return String.join(",", accepts);
    }

    /** The JSON type when one is offered, else the first; JSON when none is. */
    public String selectHeaderContentType(String[] contentTypes) {
        if (contentTypes.length == 0) {
            return JSON_MIME;
        }
        for (String contentType : contentTypes) {
            if (JSON_MIME.equalsIgnoreCase(contentType)) {
                return contentType;
            }
        }
        return contentTypes[0];
    }

    /** A parameter as text: null is empty, a collection is comma-joined. */
    public String parameterToString(Object param) {
        if (param == null) {
            return "";
        }
        if (param instanceof Collection<?> values) {
            StringJoiner joined = new StringJoiner(",");
            for (Object value : values) {
                joined.add(String.valueOf(value));
            }
            return joined.toString();
        }
        return String.valueOf(param);
    }

    /**
     * Builds a call. A null {@code basePath} takes this client's own; form parameters are sent
     * form-encoded when the content type says so, else {@code body} is sent as JSON. No
     * authentication scheme is configured on this client, so {@code authNames} adds nothing.
     */
    @SuppressWarnings("rawtypes")
    public Call buildCall(String basePath, String path, String method, List<Pair> queryParams,
            List<Pair> collectionQueryParams, Object body, Map<String, String> headerParams,
            Map<String, String> cookieParams, Map<String, Object> formParams, String[] authNames,
            ApiCallback callback) throws ApiException {
        HttpUrl base = HttpUrl.parse((basePath != null ? basePath : this.basePath) + path);
        if (base == null) {
            throw new ApiException("Not a valid URL: the base path and " + path);
        }
        HttpUrl.Builder url = base.newBuilder();
        for (List<Pair> params : List.of(queryParams, collectionQueryParams)) {
            for (Pair param : params) {
                url.addQueryParameter(param.getName(), param.getValue());
            }
        }
        Request.Builder request = new Request.Builder().url(url.build());
        headerParams.forEach(request::header);
        if (!cookieParams.isEmpty()) {
            StringJoiner cookies = new StringJoiner("; ");
            cookieParams.forEach((name, value) -> cookies.add(name + "=" + value));
            request.header("Cookie", cookies.toString());
        }
        String contentType = headerParams.getOrDefault("Content-Type", JSON_MIME);
        RequestBody requestBody = null;
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            FormBody.Builder form = new FormBody.Builder();
            formParams.forEach((name, value) -> form.add(name, parameterToString(value)));
            requestBody = form.build();
        } else if (body != null) {
            requestBody = RequestBody.create(GSON.toJson(body), MediaType.get(contentType));
        } else if (!"GET".equals(method) && !"HEAD".equals(method) && !"DELETE".equals(method)) {
            requestBody = RequestBody.create(new byte[0], MediaType.get(contentType));
        }
        return httpClient.newCall(request.method(method, requestBody).build());
    }

    /** Runs a call and reads a 2xx answer's body as {@code returnType}; anything else throws. */
    public <T> ApiResponse<T> execute(Call call, Type returnType) throws ApiException {
        try (Response response = call.execute()) {
            return new ApiResponse<>(handleResponse(response, returnType));
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }

    /** Runs a call in the background and hands its outcome to {@code callback}. */
    public <T> void executeAsync(Call call, Type returnType, ApiCallback<T> callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call failed, IOException e) {
                callback.onFailure(new ApiException(e));
            }

            @Override
            public void onResponse(Call answered, Response response) {
                T result;
                try (response) {
                    result = handleResponse(response, returnType);
                } catch (ApiException e) {
                    callback.onFailure(e);
                    return;
                } catch (IOException e) {
                    callback.onFailure(new ApiException(e));
                    return;
                }
                callback.onSuccess(result);
            }
        });
    }

    private <T> T handleResponse(Response response, Type returnType) throws IOException, ApiException {
        ResponseBody body = response.body();
        String text = body == null ? null : body.string();
        if (!response.isSuccessful()) {
            throw new ApiException("HTTP " + response.code(), response.code(), response.headers().toMultimap(), text);
        }
        if (returnType == null || text == null || text.isBlank()) {
            return null;
        }
        try {
            return GSON.fromJson(text, returnType);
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
