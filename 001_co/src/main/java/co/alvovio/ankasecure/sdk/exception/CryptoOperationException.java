/*
 * Unchecked local crypto failure that extends RuntimeException directly, so it carries no HTTP
 * status, body or SdkErrorCode.
 */
package co.alvovio.ankasecure.sdk.exception;

/**
 * Unexpected local cryptographic operation failure.
 */
public class CryptoOperationException extends RuntimeException{

    public CryptoOperationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public CryptoOperationException(final String message) {
        super(message);
    }
}
