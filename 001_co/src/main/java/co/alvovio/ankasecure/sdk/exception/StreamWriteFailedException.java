/*
 * Wraps a destination I/O error from a streaming write, with status zero, no body, empty context
 * and UNKNOWN code.
 */
package co.alvovio.ankasecure.sdk.exception;

import java.util.Map;

/**
 * Destination-IO failure during a streaming write.
 */
public final class StreamWriteFailedException extends AnkaSecureSdkException {

    public StreamWriteFailedException(final String message, final Throwable cause) {
        super(message, 0, null, cause, Map.of(), SdkErrorCode.UNKNOWN, null);
    }
}
