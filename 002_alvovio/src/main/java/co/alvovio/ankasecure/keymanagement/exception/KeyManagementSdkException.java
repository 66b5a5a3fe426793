package co.alvovio.ankasecure.keymanagement.exception;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

/**
 * The one failure type the Key Management SDK throws. A refusal by the Admin API or the Auth API
 * keeps what identifies it: the HTTP status, the RFC&nbsp;9457 problem members, the OAuth
 * {@code error} and the {@code Retry-After} delay. A local failure carries status 0.
 */
public class KeyManagementSdkException extends RuntimeException {

    private final int httpStatus;
    private final String problemType;
    private final String problemDetail;
    private final Map<String, Object> problemExtensions;
    private final String oauthError;
    private final Duration retryAfter;

    /** A failure with no HTTP status. */
    public KeyManagementSdkException(String message, Throwable cause) {
        this(message, 0, cause, null, null, null, null, Map.of(), null, null);
    }

    /** A refusal by the Auth API's token endpoint. */
    public KeyManagementSdkException(String message, int httpStatus, Throwable cause, String problemType,
            String problemTitle, String problemDetail, String oauthError, Duration retryAfter) {
        this(message, httpStatus, cause, problemType, problemTitle, problemDetail, null, Map.of(), oauthError,
                retryAfter);
    }

    /**
     * A refusal by the Admin API. The title and instance are part of the message the mapper renders;
     * they are not kept apart.
     */
    public KeyManagementSdkException(String message, int httpStatus, Throwable cause, String problemType,
            String problemTitle, String problemDetail, String problemInstance, Map<String, Object> problemExtensions,
            String oauthError, Duration retryAfter) {
        super(message, cause);
        this.httpStatus = httpStatus;
        this.problemType = problemType;
        this.problemDetail = problemDetail;
        this.problemExtensions = problemExtensions == null ? Map.of() : problemExtensions;
        this.oauthError = oauthError;
        this.retryAfter = retryAfter;
    }

    /** The HTTP status of the refusal, or 0 when there was none. */
    public int getHttpStatus() {
        return httpStatus;
    }

    public String getProblemType() {
        return problemType;
    }

    public String getProblemDetail() {
        return problemDetail;
    }

    /** The problem's extension members; never null. */
    public Map<String, Object> getProblemExtensions() {
        return problemExtensions;
    }

    /** The OAuth {@code error} code of a token endpoint refusal. */
    public String getOAuthError() {
        return oauthError;
    }

    /** The delay the server asked for before a retry. */
    public Optional<Duration> getRetryAfter() {
        return Optional.ofNullable(retryAfter);
    }
}
