package co.alvovio.keymanagement.client.keymanagement.invoker;

import java.util.List;
import java.util.Map;

/**
 * A call to the Key Management API that did not succeed: either a non-2xx answer, with its
 * status, headers and body, or a transport failure, with code 0 and the I/O error as cause.
 */
public class ApiException extends Exception {
    private final int code;
    private final Map<String, List<String>> responseHeaders;
    private final String responseBody;

    /** A transport failure: no HTTP status (code 0). */
    public ApiException(Throwable cause) {
        super(cause);
        this.code = 0;
        this.responseHeaders = null;
        this.responseBody = null;
    }

    /** A non-success HTTP answer. */
    public ApiException(int code, Map<String, List<String>> responseHeaders, String responseBody) {
        this("HTTP " + code, code, responseHeaders, responseBody);
    }

    /** A non-success HTTP answer, or a success answer whose body cannot be read. */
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
