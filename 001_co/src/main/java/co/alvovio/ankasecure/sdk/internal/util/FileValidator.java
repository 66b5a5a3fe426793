package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

/**
 * Validates that source and destination files exist with the correct permissions.
 * Failures are reported by throwing {@link AnkaSecureSdkException}.
 *
 * @see co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException
 */
public final class FileValidator {

    private FileValidator() {
    }

    /**
     * Asserts that the supplied path refers to an existing, regular, readable file.
     *
     * @param path    the file path; must not be null
     * @param label   a human-readable label used in the error message
     * @param context optional structured context
     * @throws AnkaSecureSdkException if the file does not exist, is not a
     *                                regular file, or cannot be read
     */
    public static void ensureReadable(Path path, String label, Map<String, String> context)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(label, "label");

        // Files.exists also returns false when existence cannot be determined, e.g. for lack of
        // permission, and that case is reported as not readable.
        if (!Files.exists(path) || !Files.isRegularFile(path) || !Files.isReadable(path)) {
            // Status -1 and a null body mark a local failure with no HTTP response behind it. The
            // context is passed on as given and may be null.
            throw new AnkaSecureSdkException(
                    label + " not readable: " + path,
                    -1, null, null, context);
        }
    }

    /** {@link #ensureReadable(Path, String, Map)} labelled "Input file", without context. */
    public static void ensureReadable(Path path) throws AnkaSecureSdkException {
        ensureReadable(path, "Input file", Map.of());
    }

    /** {@link #ensureWritable(Path, String, Map)} labelled "Output file", without context. */
    public static void ensureWritable(Path path) throws AnkaSecureSdkException {
        ensureWritable(path, "Output file", Map.of());
    }

    /**
     * Asserts that the parent directory of the supplied path, if any, exists and
     * is a directory; if the target already exists, it must be writable.
     *
     * @param path    the destination path; must not be null
     * @param label   a human-readable label used in the error message
     * @param context optional structured context
     * @throws AnkaSecureSdkException if the parent directory does not exist or
     *                                the existing target is not writable
     */
    public static void ensureWritable(Path path, String label, Map<String, String> context)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(label, "label");

        Path parent = path.getParent();
        // A bare file name has no parent and skips this check; it resolves against the working
        // directory.
        if (parent != null && (!Files.exists(parent) || !Files.isDirectory(parent))) {
            throw new AnkaSecureSdkException(
                    label + " directory does not exist: " + parent,
                    -1, null, null, context);
        }
        // A target that does not yet exist passes. Whether its directory allows creating the file
        // is not checked here.
        if (Files.exists(path) && !Files.isWritable(path)) {
            throw new AnkaSecureSdkException(
                    label + " not writable: " + path,
                    -1, null, null, context);
        }
    }
}
