package unnamed;

import java.util.List;
import java.util.Map;

/**
 * Failure of an API call: a non-2xx response (with its status, headers and body), a transport
 * error (status 0, the I/O exception as cause) or a check that failed before any request.
 */
public class ApiException extends Exception {
    private final int code;
    private final Map<String, List<String>> responseHeaders;
    private final String responseBody;

    public ApiException(String message) {
        this(message, null, 0, null, null);
    }

    public ApiException(String message, int code, Map<String, List<String>> responseHeaders, String responseBody) {
        this(message, null, code, responseHeaders, responseBody);
    }

    public ApiException(String message, Throwable cause, int code, Map<String, List<String>> responseHeaders,
                        String responseBody) {
        super(message, cause);
        this.code = code;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
    }

    /** HTTP status code, or 0 when no response was received. */
    public int getCode() {
        return code;
    }

    /** Response headers, or null when no response was received. */
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    /** Response body text, or null. */
    public String getResponseBody() {
        return responseBody;
    }
}
