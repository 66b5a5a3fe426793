/*
 * Reports a write blocked by an existing destination; the base constructor sets status zero and
 * UNKNOWN code, and this class keeps the blocked path for callers.
 */
package co.alvovio.ankasecure.sdk.exception;

import java.nio.file.Path;

/**
 * Thrown when a destination write/move would overwrite an existing target under
 * {@code OverwritePolicy.FAIL_IF_EXISTS}.
 */
public final class DestinationExistsException extends AnkaSecureSdkException {

    /**
     * Transient, so the path is not serialized and reads back as null after deserialization.
     */
    private final transient Path destination;

    public DestinationExistsException(final Path destination, final Throwable cause) {
        super("The output destination already exists and OverwritePolicy.FAIL_IF_EXISTS is in effect: "
                + destination
                + " \u2014 call withOverwrite() (or the CLI --force) to replace it", cause);
        this.destination = destination;
    }

    public Path getDestination() {
        return destination;
    }
}
