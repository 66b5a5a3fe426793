package co.alvovio.ankasecure.core.cli.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Preflight check of a command's output path, run before any network or authentication work so
 * that a refused destination costs nothing.
 */
public final class FileOutputGuard {

    private FileOutputGuard() {
    }

    /** Refusal to use an output path; the message is shown to the user as is. */
    public static class FileOverwriteException extends Exception {
        public FileOverwriteException(String message) {
            super(message);
        }
    }

    /**
     * Refuses an existing output without {@code force}, a directory as output, and an output
     * whose parent directory is missing (unless {@code createParents}, which creates it).
     *
     * @param output        the destination file
     * @param force         whether an existing file may be replaced
     * @param createParents whether a missing parent directory is created
     */
    public static void validateOutputPath(Path output, boolean force, boolean createParents)
            throws FileOverwriteException {
        if (Files.isDirectory(output)) {
            throw new FileOverwriteException("Output path is a directory: " + output);
        }
        if (Files.exists(output) && !force) {
            throw new FileOverwriteException(
                    "File already exists: " + output + ". Use --force to overwrite existing files.");
        }
        Path parent = output.toAbsolutePath().getParent();
        if (parent != null && !Files.isDirectory(parent)) {
            if (!createParents) {
                throw new FileOverwriteException("Output directory does not exist: " + parent);
            }
            try {
                Files.createDirectories(parent);
            } catch (IOException e) {
                throw new FileOverwriteException("Cannot create output directory " + parent + ": " + e.getMessage());
            }
        }
    }
}
