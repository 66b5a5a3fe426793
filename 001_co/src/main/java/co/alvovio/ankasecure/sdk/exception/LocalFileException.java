package co.alvovio.ankasecure.sdk.exception;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * A local file could not be read or written. Status -1 marks a purely local failure; the message
 * names the file and the access, and is shown to the user as is.
 */
public final class LocalFileException extends AnkaSecureSdkException {

    /** Which access failed. */
    public enum Access { READ, WRITE }

    /** Transient because Path is not Serializable. */
    private final transient Path file;
    private final Access access;

    public LocalFileException(final Path file, final Access access, final IOException cause) {
        super("Cannot " + access.name().toLowerCase() + " local file " + file
                        + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""),
                -1, null, cause, Map.of("file", String.valueOf(file), "access", access.name()),
                SdkErrorCode.IO, null);
        this.file = file;
        this.access = access;
    }

    public Path getFile() {
        return file;
    }

    public Access getAccess() {
        return access;
    }
}
