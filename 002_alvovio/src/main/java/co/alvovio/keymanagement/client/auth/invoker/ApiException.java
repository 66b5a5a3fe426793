package co.alvovio.keymanagement.client.auth.invoker;

import java.util.List;
import java.util.Map;

/**
 * A call to the Auth API that did not succeed: a non-2xx answer with its status, headers and
 * body, a transport failure (code 0, the I/O error as cause), or a request that could not be built.
 */
public class ApiException extends Exception {
    private final int code;
    private final Map<String, List<String>> responseHeaders;
    private final String responseBody;

    /** A request that cannot be built (code 0). */
    public ApiException(String message) {
        this(message, 0, null, null);
    }

    /** A transport failure: no HTTP status (code 0). */
    public ApiException(Throwable cause) {
        super(cause);
        this.code = 0;
        this.responseHeaders = null;
        this.responseBody = null;
    }

    public ApiException(String message, int code, Map<String, List<String>> responseHeaders, String responseBody) {
        super(message);
        this.code = code;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
    }

    /** The HTTP status, or 0 when no response was received. */
    public int getCode() {
        return code;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
