package unnamed;

import java.util.List;
import java.util.Map;

/** Failure of the PQC handshake call, with the response status, headers and body when there was one. */
public class PqcHandshakeException extends ApiException {
    public PqcHandshakeException(String message, Throwable cause, int code,
                                 Map<String, List<String>> responseHeaders, String responseBody) {
        super(message, cause, code, responseHeaders, responseBody);
    }
}
