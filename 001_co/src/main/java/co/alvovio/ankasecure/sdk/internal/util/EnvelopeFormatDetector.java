package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.ankasecure.sdk.exception.LocalFileException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Detects whether a file artifact contains a streaming multipart envelope (JWET).
 * <p>Streaming artifacts begin with a MIME multipart boundary line
 * ({@code --<boundary>}).
 *
 * @see co.alvovio.ankasecure.sdk.internal.util.JwetMultipartSplitter
 */
public final class EnvelopeFormatDetector {

    private EnvelopeFormatDetector() {
        // Utility class
    }

    /**
     * Determines whether the given file starts with a multipart MIME boundary
     * ({@code --}), identifying it as a streaming JWET artifact.
     * <p>Only the first 2 bytes are read; the full file is never loaded into
     * memory.
     *
     * @param file the file to inspect; must not be null
     * @return {@code true} if the first two bytes are {@code 0x2D 0x2D}
     *         ({@code --}), indicating a multipart header boundary;
     *         {@code false} otherwise (including empty files)
     * @throws LocalFileException if the file cannot be opened or read
     */
    public static boolean isStreamingArtifact(Path file) {
        Objects.requireNonNull(file, "file");
        try (InputStream in = Files.newInputStream(file)) {
            // readNBytes returns fewer than 2 bytes for a 0- or 1-byte file. The length check
            // makes those false rather than an index error.
            byte[] prefix = in.readNBytes(2);
            // Any file starting with two hyphens counts as streaming; nothing past the prefix is
            // checked.
            return prefix.length == 2
                    && prefix[0] == (byte) '-'
                    && prefix[1] == (byte) '-';
        } catch (IOException e) {
            throw new LocalFileException(file, LocalFileException.Access.READ, e);
        }
    }
}
