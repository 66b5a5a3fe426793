package co.alvovio.ankasecure.sdk.exception;

import java.util.Collections;
import java.util.Map;

/**
 * Base runtime exception for SDK failures.
 */
public class AnkaSecureSdkException extends RuntimeException {

    /**
     * Zero means the failure did not come from an HTTP response.
     */
    private final int httpStatus;
    private final String responseBody;

    private final Map<String, String> context;

    private final SdkErrorCode errorCode;
    /**
     * Boxed so that "no hint" is null, distinct from a hint of zero seconds.
     */
    private final Long retryAfterSeconds;

    /**
     * Creates a new SDK exception.
     *
     * @param message exception message
     * @param httpStatus HTTP status when available, otherwise zero
     * @param responseBody response body when available
     * @param cause original cause
     * @param context non-secret diagnostic context
     */
    public AnkaSecureSdkException(
            final String message,
            final int httpStatus,
            final String responseBody,
            final Throwable cause,
            final Map<String, String> context) {
        // Untyped failures are classified as UNKNOWN with no retry hint.
        this(message, httpStatus, responseBody, cause, context, SdkErrorCode.UNKNOWN, null);
    }

    /**
     * Creates a typed SDK exception.
     *
     * @param message exception message
     * @param httpStatus HTTP status when available, otherwise zero
     * @param responseBody response body when available
     * @param cause original cause
     * @param context non-secret diagnostic context
     * @param errorCode SDK error code
     * @param retryAfterSeconds retry-after hint when available
     */
    public AnkaSecureSdkException(
            final String message,
            final int httpStatus,
            final String responseBody,
            final Throwable cause,
            final Map<String, String> context,
            final SdkErrorCode errorCode,
            final Long retryAfterSeconds) {
        super(message, cause);
        this.httpStatus = httpStatus;
        this.responseBody = responseBody;
        // The map is stored as given, and getContext returns that same instance.
        this.context = context;
        this.errorCode = errorCode;
        this.retryAfterSeconds = retryAfterSeconds;
    }

    /**
     * For subclasses raised without an HTTP exchange: status 0, no body, empty context, code
     * UNKNOWN.
     */
    protected AnkaSecureSdkException(final String message, final Throwable cause) {
        this(message, 0, null, cause, Collections.emptyMap(), SdkErrorCode.UNKNOWN, null);
    }

    /**
     * Returns the HTTP status code when the exception came from an HTTP response.
     */
    public int getHttpStatus() {
        return httpStatus;
    }

    /**
     * Returns the raw response body when available.
     */
    public String getResponseBody() {
        return responseBody;
    }

    /**
     * Returns non-secret diagnostic context.
     */
    public Map<String, String> getContext() {
        return context;
    }

    /**
     * Returns the stable SDK error classification for this exception.
     */
    public SdkErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the retry-after hint in seconds when available.
     */
    public Long getRetryAfterSeconds() {
        return retryAfterSeconds;
    }
}
