package co.alvovio.ankasecure.sdk.internal.io;

import co.alvovio.ankasecure.sdk.exception.LocalFileException;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Path-aware wrappers around the local-filesystem calls the SDK makes, converting each
 * {@link IOException} into a path/operation-tagged {@link LocalFileException}.
 */
public final class LocalFiles {

    /**
     * Static helpers only; not instantiable.
     */
    private LocalFiles() {
    }

    /** Reads all bytes of a file, wrapping any I/O failure as {@link LocalFileException}. */
    public static byte[] readAllBytes(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new LocalFileException(file, LocalFileException.Access.READ, e);
        }
    }

    /** Reads a UTF-8 text file, wrapping any I/O failure as {@link LocalFileException}. */
    public static String readUtf8(Path file) {
        try {
            return FileIO.readUtf8(file);
        } catch (IOException e) {
            throw new LocalFileException(file, LocalFileException.Access.READ, e);
        }
    }

    /** Returns the size in bytes of a file, wrapping any I/O failure as {@link LocalFileException}. */
    public static long size(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            throw new LocalFileException(file, LocalFileException.Access.READ, e);
        }
    }

    /**
     * Opens a streaming {@link Source} over a local file, wrapping any I/O failure (whether
     * opening the file here or reading/closing it later) as {@link LocalFileException}.
     *
     * <p>The caller owns the returned {@link Source} and must close it.
     */
    public static Source source(Path file) {
        Source raw;
        try {
            raw = Okio.source(file);
        } catch (IOException e) {
            // When opening fails nothing is returned, so the caller has no Source to close.
            throw new LocalFileException(file, LocalFileException.Access.READ, e);
        }
        // The overrides drop the checked IOException from read and close, so code draining the
        // Source sees the same LocalFileException as the eager readers above.
        return new ForwardingSource(raw) {
            @Override
            public long read(Buffer sink, long byteCount) {
                try {
                    // The -1 end-of-file result passes through unchanged; only failures are
                    // rewrapped.
                    return super.read(sink, byteCount);
                } catch (IOException e) {
                    throw new LocalFileException(file, LocalFileException.Access.READ, e);
                }
            }

            @Override
            public void close() {
                try {
                    super.close();
                } catch (IOException e) {
                    // A failing close is still tagged READ, because the file is only ever opened
                    // for reading here.
                    throw new LocalFileException(file, LocalFileException.Access.READ, e);
                }
            }
        };
    }
}
