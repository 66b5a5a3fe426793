package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP plumbing shared by the API classes: base URL, default headers, authentication schemes,
 * request building and JSON response handling.
 */
public class ApiClient {
    /** Server URL template; its variables come from {@link #setServerVariables(Map)}. */
    private static final String SERVER_TEMPLATE = "{scheme}://{host}:{port}";
    private static final Map<String, String> SERVER_DEFAULTS =
            Map.of("scheme", "https", "host", "api.server.example", "port", "443");

    private String basePath = "https://api.server.example:443";
    private Integer serverIndex;
    private Map<String, String> serverVariables;
    private final Map<String, String> defaultHeaderMap = new HashMap<>();
    private final Map<String, Authentication> authentications = new HashMap<>();
    private OkHttpClient httpClient;

    public ApiClient() {
        httpClient = new OkHttpClient();
        authentications.put("bearerAuth", new BearerAuth());
    }

    /** Base URL of every request: the selected server when an index is set, otherwise the base path. */
    public String getBasePath() {
        if (serverIndex == null) {
            return basePath;
        }
        String url = SERVER_TEMPLATE;
        for (Map.Entry<String, String> v : SERVER_DEFAULTS.entrySet()) {
            String value = serverVariables != null && serverVariables.containsKey(v.getKey())
                    ? serverVariables.get(v.getKey()) : v.getValue();
            url = url.replace("{" + v.getKey() + "}", value);
        }
        return url;
    }

    /** Set the base URL; this clears any server index. */
    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        this.serverIndex = null;
        return this;
    }

    public ApiClient setServerIndex(int serverIndex) {
        this.serverIndex = serverIndex;
        return this;
    }

    public ApiClient setServerVariables(Map<String, String> serverVariables) {
        this.serverVariables = serverVariables;
        return this;
    }

    public ApiClient setUserAgent(String userAgent) {
        return addDefaultHeader("User-Agent", userAgent);
    }

    public ApiClient addDefaultHeader(String key, String value) {
        defaultHeaderMap.put(key, value);
        return this;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public ApiClient setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
        return this;
    }

    public Authentication getAuthentication(String authName) {
        return authentications.get(authName);
    }

    /** The JSON (Gson) instance used for bodies. */
    public Gson getJson() {
        return GsonProvider.getGson();
    }

    /** Same as {@link #getJson()}; called before a request body is serialized. */
    public Gson prepareRequest() {
        return getJson();
    }

    /** The JSON type when offered, otherwise all types joined; null when none is given. */
    public String selectHeaderAccept(String[] accepts) {
        if (accepts.length == 0) {
            return null;
        }
        for (String accept : accepts) {
            if (isJsonMime(accept)) {
                return accept;
            }
        }
        return String.join(",", accepts);
    }

    /** The JSON type when offered, otherwise the first type; null when none is given. */
    public String selectHeaderContentType(String[] contentTypes) {
        if (contentTypes.length == 0) {
            return null;
        }
        for (String contentType : contentTypes) {
            if (isJsonMime(contentType)) {
                return contentType;
            }
        }
        return contentTypes[0];
    }

    private static boolean isJsonMime(String mime) {
        return mime != null && (mime.matches("(?i)^(application/json|[^;/ \t]+/[^;/ \t]+[+]json)[ \t]*(;.*)?$")
                || mime.equals("*/*"));
    }

    /** One query pair for a scalar value; none for null. */
    public List<Pair> parameterToPairs(String name, Object value) {
        List<Pair> params = new ArrayList<>();
        if (name != null && !name.isEmpty() && value != null) {
            params.add(new Pair(name, parameterToString(value)));
        }
        return params;
    }

    /**
     * Query pairs for a collection: {@code multi} repeats the name for each value, the other
     * formats ({@code csv} by default, {@code ssv}, {@code tsv}, {@code pipes}) join the values.
     */
    public List<Pair> parameterToPairs(String collectionFormat, String name, Collection<?> value) {
        List<Pair> params = new ArrayList<>();
        if (name == null || name.isEmpty() || value == null || value.isEmpty()) {
            return params;
        }
        if ("multi".equals(collectionFormat)) {
            for (Object item : value) {
                params.add(new Pair(name, parameterToString(item)));
            }
            return params;
        }
        String delimiter = switch (collectionFormat == null ? "csv" : collectionFormat) {
            case "ssv" -> " ";
            case "tsv" -> "\t";
            case "pipes" -> "|";
            default -> ",";
        };
        params.add(new Pair(name, value.stream().map(this::parameterToString).collect(Collectors.joining(delimiter))));
        return params;
    }

    private String parameterToString(Object param) {
        return param == null ? "" : String.valueOf(param);
    }

    /** Percent-encode a path segment or query value (spaces as %20). */
    public String encodeUriComponent(String str) {
        return URLEncoder.encode(str, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Apply the named authentication schemes to the request parameters.
     */
    public void updateParamsForAuth(String[] authNames, List<Pair> queryParams, Map<String, String> headerParams,
                                    Map<String, String> cookieParams, String payload, String method, URI uri)
            throws ApiException {
        for (String authName : authNames) {
            Authentication auth = authentications.get(authName);
            if (auth == null) {
                throw new ApiException("Authentication undefined: " + authName);
            }
            auth.applyToParams(queryParams, headerParams, cookieParams, payload, method, uri);
        }
    }

    /** Same as {@link #updateParamsForAuth}. */
    public void fillHeaders(String[] authNames, List<Pair> queryParams, Map<String, String> headerParams,
                            Map<String, String> cookieParams, String payload, String method, URI uri)
            throws ApiException {
        updateParamsForAuth(authNames, queryParams, headerParams, cookieParams, payload, method, uri);
    }

    /**
     * Build an unexecuted call. The URL is {@code baseUrl} (or the base path when null) plus
     * {@code path} and the query pairs; default headers are added, then the given headers and the
     * named authentication schemes. A form map is sent url-encoded when the Content-Type says so,
     * any other body as JSON.
     */
    public Call newApiCall(String baseUrl, String path, String method, List<Pair> queryParams,
                           List<Pair> collectionQueryParams, Object body, Map<String, String> headerParams,
                           Map<String, String> cookieParams, Map<String, Object> formParams, String[] authNames,
                           ProgressListener callback) throws ApiException {
        List<Pair> allQueryParams = new ArrayList<>(queryParams);
        allQueryParams.addAll(collectionQueryParams);
        String url = buildUrl(baseUrl, path, allQueryParams);

        Map<String, String> headers = new LinkedHashMap<>(defaultHeaderMap);
        headers.putAll(headerParams);
        String contentType = headers.get("Content-Type");
        RequestBody requestBody = null;
        String payload = null;
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                FormBody.Builder form = new FormBody.Builder();
                formParams.forEach((k, v) -> form.add(k, parameterToString(v)));
                requestBody = form.build();
            } else if (body != null) {
                payload = body instanceof String s ? s : getJson().toJson(body);
                requestBody = RequestBody.create(payload,
                        MediaType.get(contentType != null ? contentType : "application/json; charset=utf-8"));
            } else {
                requestBody = RequestBody.create(new byte[0], null);
            }
        }
        updateParamsForAuth(authNames, allQueryParams, headers, cookieParams, payload, method, URI.create(url));

        Request.Builder builder = new Request.Builder().url(url).method(method, requestBody);
        headers.forEach(builder::header);
        return httpClient.newCall(builder.build());
    }

    /** Same as {@link #newApiCall}. */
    public Call invokeAPI(String baseUrl, String path, String method, List<Pair> queryParams,
                          List<Pair> collectionQueryParams, Object body, Map<String, String> headerParams,
                          Map<String, String> cookieParams, Map<String, Object> formParams, String[] authNames,
                          ProgressListener callback) throws ApiException {
        return newApiCall(baseUrl, path, method, queryParams, collectionQueryParams, body, headerParams,
                cookieParams, formParams, authNames, callback);
    }

    private String buildUrl(String baseUrl, String path, List<Pair> queryParams) {
        StringBuilder url = new StringBuilder(baseUrl != null ? baseUrl : getBasePath()).append(path);
        String sep = path.contains("?") ? "&" : "?";
        for (Pair param : queryParams) {
            if (param.getValue() != null) {
                url.append(sep).append(encodeUriComponent(param.getName()))
                        .append('=').append(encodeUriComponent(param.getValue()));
                sep = "&";
            }
        }
        return url.toString();
    }

    /**
     * Execute the call and deserialize a 2xx body into {@code returnType}. A non-2xx response
     * throws an ApiException with its status, headers and body; a transport failure throws one
     * with status 0 and the I/O exception as cause.
     */
    public <T> ApiResponse<T> executeWithType(Call call, Type returnType) throws ApiException {
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            String text = body != null ? body.string() : null;
            if (!response.isSuccessful()) {
                throw new ApiException(response.message().isEmpty()
                        ? "HTTP " + response.code() : response.message(),
                        response.code(), response.headers().toMultimap(), text);
            }
            if (returnType == null || text == null || text.isBlank()) {
                return new ApiResponse<>(null);
            }
            try {
                T data = getJson().fromJson(text, returnType);
                return new ApiResponse<>(data);
            } catch (JsonParseException | IllegalArgumentException | IllegalStateException e) {
                throw new ApiException("Cannot deserialize the response body: " + e.getMessage(), e,
                        response.code(), response.headers().toMultimap(), text);
            }
        } catch (IOException e) {
            throw new ApiException(e.getMessage(), e, 0, null, null);
        }
    }

    /**
     * POST {@code body} as JSON to {@code path} with the named authentication schemes and return
     * the 2xx JSON answer read as {@code returnType}.
     */
    public <T> T postJson(String path, Object body, Type returnType, String... authNames) throws ApiException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", selectHeaderAccept(new String[]{"application/json", "application/problem+json"}));
        headers.put("Content-Type", "application/json; charset=utf-8");
        Call call = newApiCall(null, path, "POST", new ArrayList<>(), new ArrayList<>(), body, headers,
                new HashMap<>(), new HashMap<>(), authNames, null);
        return this.<T>executeWithType(call, returnType).getData();
    }

    /** Same as {@link #executeWithType}. */
    public <T> ApiResponse<T> execute(Call call, Type returnType) throws ApiException {
        return executeWithType(call, returnType);
    }
}
