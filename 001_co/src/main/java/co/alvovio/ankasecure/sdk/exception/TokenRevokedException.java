package co.alvovio.ankasecure.sdk.exception;

import java.util.Map;

/**
 * Raised when the API refuses the bearer token because it has been revoked.
 */
public final class TokenRevokedException extends AnkaSecureSdkException {

    /**
     * Every argument is forwarded unchanged, including the caller-supplied error code. No
     * revocation-specific code is set here.
     */
    public TokenRevokedException(
            final String message,
            final int httpStatus,
            final String responseBody,
            final Throwable cause,
            final Map<String, String> context,
            final SdkErrorCode errorCode,
            final Long retryAfterSeconds) {
        super(message, httpStatus, responseBody, cause, context, errorCode, retryAfterSeconds);
    }
}
