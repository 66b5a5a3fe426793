package co.alvovio.ankasecure.sdk.exception;

/**
 * Raised when SDK input is invalid before a request is sent.
 */
public class InvalidInputException extends RuntimeException {

    /**
     * Unchecked and not an AnkaSecureSdkException, so it carries no HTTP status or error code.
     */
    public InvalidInputException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public InvalidInputException(final String message) {
        super(message);
    }
}
