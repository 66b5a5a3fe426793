/*
 * Reads and writes whole files as UTF-8 text or raw bytes through static methods that each forward
 * to a single lazily created DefaultFileAccess. Each call opens, fully processes and closes its
 * own stream, so no state is kept between calls beyond that one provider instance.
 */
package co.alvovio.ankasecure.sdk.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Utility for reading/writing UTF-8 text and binary content with pluggable providers.
 * Defaults to classic BufferedInputStream/BufferedOutputStream.
 */
public final class FileIO {

    /**
     * Size of each read chunk and the starting capacity of the in-memory output buffer. Files
     * larger than this are still read in full because the buffer grows.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    // Private constructor to prevent instantiation
    private FileIO() {
    }

    public static String readUtf8(Path path) throws IOException {
        return DefaultFileAccessHolder.INSTANCE.readText(path);
    }

    public static void writeUtf8(Path path, String content) throws IOException {
        DefaultFileAccessHolder.INSTANCE.writeText(path, content);
    }

    public static void writeBytes(Path path, byte[] data) throws IOException {
        DefaultFileAccessHolder.INSTANCE.writeBinary(path, data);
    }

    public static byte[] readBytes(Path path) throws IOException {
        return DefaultFileAccessHolder.INSTANCE.readBinary(path);
    }

    // --- Pluggable Providers ---

    /**
     * Provider interface for reading and writing UTF-8 text files and binary
     * files.
      */
    interface FileAccess {
        /**
         * Implementations read or write the whole file in one call, and DefaultFileAccess is the
         * only one shown.
         */
        String readText(Path path) throws IOException;
        void writeText(Path path, String content) throws IOException;
        void writeBinary(Path path, byte[] data) throws IOException;
        byte[] readBinary(Path path) throws IOException;
    }

    /**
     * Holder class for lazy initialization of the default file access provider.
     * This ensures thread-safe initialization and avoids static initialization order issues.
     */
    private static final class DefaultFileAccessHolder {
        /**
         * Created on the first FileIO call that touches INSTANCE. JVM class initialisation makes
         * this happen only once, even when the first calls run concurrently.
         */
        private static final FileAccess INSTANCE = new DefaultFileAccess();
    }

    static final class DefaultFileAccess implements FileAccess {
        @Override
        public String readText(Path path) throws IOException {
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(path.toFile()))) {
                byte[] chunk = new byte[DEFAULT_BUFFER_SIZE];
                int bytesRead;
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE)) {
                    while ((bytesRead = bis.read(chunk, 0, chunk.length)) != -1) {
                        baos.write(chunk, 0, bytesRead);
                    }
                    // trim() drops leading and trailing whitespace and control characters, so a
                    // file holding "key\n" reads back as "key", and text written by writeUtf8 may
                    // not round-trip exactly. An empty file yields an empty string.
                    return baos.toString(StandardCharsets.UTF_8).trim();
                }
            }
        }

        @Override
        public void writeText(Path path, String content) throws IOException {
            // FileOutputStream creates the file or truncates an existing one. A missing parent
            // directory makes it throw FileNotFoundException, which is an IOException.
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path.toFile()))) {
                // Closing the writer also closes bos, so the outer close runs a second time on a
                // stream that is already closed.
                try (OutputStreamWriter writer = new OutputStreamWriter(bos, StandardCharsets.UTF_8)) {
                    writer.write(content);
                    writer.flush();
                }
            }
        }

        @Override
        public void writeBinary(Path path, byte[] data) throws IOException {
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path.toFile()))) {
                bos.write(data);
                bos.flush();
            }
        }

        @Override
        public byte[] readBinary(Path path) throws IOException {
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(path.toFile()))) {
                byte[] chunk = new byte[DEFAULT_BUFFER_SIZE];
                int bytesRead;
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE)) {
                    while ((bytesRead = bis.read(chunk, 0, chunk.length)) != -1) {
                        baos.write(chunk, 0, bytesRead);
                    }
                    // Unlike readText, the bytes come back unchanged, and an empty file gives a
                    // zero-length array.
                    return baos.toByteArray();
                }
            }
        }
    }
}
