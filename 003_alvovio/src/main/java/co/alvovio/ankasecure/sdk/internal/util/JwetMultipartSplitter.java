package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.ankasecure.sdk.exception.LocalFileException;
import co.alvovio.ankasecure.sdk.internal.io.LocalFiles;
import unnamed.ApiException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

/**
 * Parses encrypted file format (JWET multipart).
 *
 * <p>Splits a multipart file into JWE header (public metadata) and
 * binary envelope. The envelope is written to a temp file
 * for streaming operations. Caller is responsible for cleanup.
 */
public final class JwetMultipartSplitter {

    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] LF = {'\n'};
    private static final byte[] CRLFCRLF = {'\r', '\n', '\r', '\n'};
    private static final byte[] LFLF = {'\n', '\n'};

    private static final Gson GSON = new Gson();

    private JwetMultipartSplitter() {}

    /**
     * Holds the split parts of the JWET file.
     * <p>
     * IMPORTANT: The envelope temp file must be explicitly cleaned up by calling {@link #cleanup()}
     * when done.
     */
    public static final class Parts<T> {
        private final T header;
        private final String originalHeaderJson;
        private final java.nio.file.Path envelope;

        /**
         * A header that parses to null, such as Gson's result for empty input, fails here with
         * NullPointerException rather than ApiException.
         */
        Parts(T header, String originalHeaderJson, java.nio.file.Path envelope) {
            this.header = java.util.Objects.requireNonNull(header, "header");
            this.originalHeaderJson = java.util.Objects.requireNonNull(originalHeaderJson, "originalHeaderJson");
            this.envelope = java.util.Objects.requireNonNull(envelope, "envelope");
        }

        public T header() {
            return header;
        }

        /**
         * Returns the header JSON exactly as read from the file (trimmed).
         * <p>
         * Do NOT reconstruct header JSON from the parsed header object - only use this string.
         */
        public String originalHeaderJson() {
            return originalHeaderJson;
        }

        public java.nio.file.Path envelope() {
            return envelope;
        }

        /**
         * Cleans up the temporary envelope file.
         * <p>
         * MUST be called when the envelope is no longer needed.
         */
        public void cleanup() {
            // Safe to call more than once. An I/O failure is swallowed, so the file may remain on
            // disk.
            try {
                Files.deleteIfExists(envelope);
            } catch (IOException e) {
                // Best effort cleanup - don't propagate
            }
        }
    }

    /**
     * Reads multipart file and splits header from envelope.
     *
     * @param file multipart file from encrypt-file-stream
     * @param headerClass target header class (its static fromJson(String) is used when present)
     * @return parsed header and temp file containing envelope
     */
    public static <T> Parts<T> split(Path file, Class<T> headerClass) throws ApiException {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(headerClass, "headerClass");

        // Work on raw bytes so binary parts (nonce, ciphertext) are not altered.
        byte[] all = LocalFiles.readAllBytes(file);

        // Detect line ending (CRLF vs LF) from the first line's own terminator
        int eol = indexOf(all, LF, 0);
        byte[] eolBytes = LF;
        // A \r before the first \n makes it a CRLF, and the \r stays out of the boundary.
        if (eol > 0 && all[eol - 1] == '\r') {
            eol--;
            eolBytes = CRLF;
        }
        // Rejects a file with no line ending at all (-1) and a first line shorter than 2 bytes.
        if (eol < 2) {
            throw new ApiException("Invalid file format: expected JWET multipart file (from encrypt-file-stream), " +
                "but found a different format. Streaming operations require files encrypted with " +
                "encrypt-file-stream. For JWE JSON files, use the non-streaming operations instead.");
        }

        // The boundary is the whole first line without its line ending, for example "--abc".
        byte[] boundary = Arrays.copyOfRange(all, 0, eol);
        int pos = eol + eolBytes.length;

        // Find part 0 (headers separator)
        byte[] sep = eolBytes == CRLF ? CRLFCRLF : LFLF;
        pos = indexOf(all, sep, pos) + sep.length;
        // The line ending before the next boundary is excluded. A missing boundary makes this
        // negative and fails the check below.
        int part0End = indexOf(all, boundary, pos) - eolBytes.length;
        if (part0End < pos) {
            throw new ApiException("Malformed JWET header part");
        }

        // ISO-8859-1 maps each byte to exactly one char, so decoding never fails on any byte. This
        // trimmed string is the one kept as originalHeaderJson.
        String headerJson = new String(all, pos, part0End - pos, StandardCharsets.ISO_8859_1).trim();
        T header = parseHeader(headerJson, headerClass);
        Objects.requireNonNull(header, "header");

        // Extract part 1 (envelope bytes)
        pos = part0End + boundary.length + eolBytes.length;
        // Skips the boundary line and the part-1 headers; the separator is two detected line endings.
        pos = indexOf(all, sep, pos) + sep.length;
        int part1End = indexOf(all, boundary, pos);
        // Without a closing boundary, the part runs to the end of the file.
        if (part1End < 0) part1End = all.length + eolBytes.length;

        // The eolBytes.length bytes before part1End are excluded, which is the line ending ahead
        // of the closing boundary.
        byte[] envelopeBytes = Arrays.copyOfRange(all, pos, part1End - eolBytes.length);
        // The temp file belongs to the caller from here on and is removed only through cleanup().
        Path envelopeFile = writeEnvelope(envelopeBytes);

        return new Parts<>(header, headerJson, envelopeFile);
    }

    /**
     * Holds split parts with JSON header preserved as-is (no parsing).
     * Used for structure verification without requiring SDK-compatible headers.
     */
    public static final class RawParts {
        private final String headerJson;
        private final java.nio.file.Path envelope;

        RawParts(String headerJson, java.nio.file.Path envelope) {
            this.headerJson = Objects.requireNonNull(headerJson, "headerJson");
            this.envelope = Objects.requireNonNull(envelope, "envelope");
        }

        public String headerJson() { return headerJson; }
        public java.nio.file.Path envelope() { return envelope; }

        /**
         * Cleans up the temporary envelope file.
         * MUST be called after verification completes.
         */
        public void cleanup() {
            try {
                Files.deleteIfExists(envelope);
            } catch (IOException e) {
                // Best effort cleanup
            }
        }
    }

    /**
     * Reads multipart file, preserving header exactly as JSON string.
     *
     * @param file multipart file from encrypt-file-stream
     * @return raw header JSON and temp file containing envelope
     */
    public static RawParts splitRaw(Path file) throws ApiException {
        Objects.requireNonNull(file, "file");

        // Work on raw bytes so binary parts (nonce, ciphertext) are not altered.
        byte[] all = LocalFiles.readAllBytes(file);

        // Detect line ending (CRLF vs LF)
        int eol = indexOf(all, LF, 0);
        byte[] eolBytes = LF;
        if (eol > 0 && all[eol - 1] == '\r') {
            eol--;
            eolBytes = CRLF;
        }
        if (eol < 2) {
            throw new ApiException("Invalid file format: expected JWET multipart file (from encrypt-file-stream), " +
                "but found a different format. Streaming operations require files encrypted with " +
                "encrypt-file-stream. For JWE JSON files, use the non-streaming operations instead.");
        }

        byte[] boundary = Arrays.copyOfRange(all, 0, eol);
        int pos = eol + eolBytes.length;

        // Find part 0 (headers separator)
        byte[] sep = eolBytes == CRLF ? CRLFCRLF : LFLF;
        pos = indexOf(all, sep, pos) + sep.length;
        int part0End = indexOf(all, boundary, pos) - eolBytes.length;
        if (part0End < pos) {
            throw new ApiException("Malformed JWET header part");
        }

        // This must stay in step with split(); the two methods differ only in header parsing.
        String headerJson = new String(all, pos, part0End - pos, StandardCharsets.ISO_8859_1).trim();

        // NO PARSING - header stays as JSON string

        // Extract part 1 (envelope bytes)
        pos = part0End + boundary.length + eolBytes.length;
        pos = indexOf(all, sep, pos) + sep.length;
        int part1End = indexOf(all, boundary, pos);
        if (part1End < 0) part1End = all.length + eolBytes.length;

        byte[] envelopeBytes = Arrays.copyOfRange(all, pos, part1End - eolBytes.length);
        Path envelopeFile = writeEnvelope(envelopeBytes);

        return new RawParts(headerJson, envelopeFile);
    }

    private static <T> T parseHeader(String json, Class<T> headerClass) throws ApiException {
        try {
            // Try static fromJson() if available
            java.lang.reflect.Method fromJson = headerClass.getMethod("fromJson", String.class);
            // invoke(null, ...) expects fromJson to be static.
            Object obj = fromJson.invoke(null, json);
            return headerClass.cast(obj);
        } catch (NoSuchMethodException e) {
            // No fromJson() method - try Gson with fallback for forward compatibility
            // This allows reading files with newer headers on older SDKs
        } catch (InvocationTargetException e) {
            // Check if this is a "field not defined" error (forward compatibility)
            Throwable cause = e.getCause();
            // The forward-compatibility path depends on this message text; any other exception
            // from fromJson becomes ApiException.
            if (cause instanceof IllegalArgumentException
                    && cause.getMessage() != null
                    && cause.getMessage().contains("is not defined in")) {
                // Field from newer header - warn and continue with Gson fallback
                System.err.println(
                        "WARNING: JWET header contains fields unknown to this SDK version. "
                        + "Using lenient parsing for forward compatibility. "
                        + "Consider updating to the latest SDK version.");
            } else {
                // Real parsing error - re-throw as ApiException
                throw new ApiException("Invalid JWET header JSON: " + cause.getMessage());
            }
        } catch (IllegalAccessException e) {
            // Thrown when fromJson exists but is not accessible.
            throw new ApiException("Cannot access fromJson() method");
        }

        // Fall back to Gson for lenient parsing (ignores unknown fields)
        try {
            // Gson ignores JSON fields the target class does not declare.
            return GSON.fromJson(json, headerClass);
        } catch (JsonSyntaxException ex) {
            throw new ApiException("Malformed JWET header JSON: " + ex.getMessage());
        }
    }

    private static java.nio.file.Path writeEnvelope(byte[] envelopeBytes) {
        java.nio.file.Path envelopeFile;
        try {
            envelopeFile = Files.createTempFile("jwenc_", ".bin");
        } catch (IOException e) {
            // The failure is reported against the temp directory because no file exists yet.
            throw new LocalFileException(Path.of(System.getProperty("java.io.tmpdir")), LocalFileException.Access.WRITE, e);
        }

        try {
            Files.write(envelopeFile, envelopeBytes);
            return envelopeFile;
        } catch (IOException e) {
            // Remove the partial temp file before reporting the failure
            try {
                Files.deleteIfExists(envelopeFile);
            } catch (IOException | RuntimeException cleanupFailure) {
                // The delete failure is attached as suppressed, so the original write error stays
                // the cause.
                e.addSuppressed(cleanupFailure);
            }
            throw new LocalFileException(envelopeFile, LocalFileException.Access.WRITE, e);
        }
    }

    /**
     * Returns -1 when the needle cannot fit at or after from, including when from lies past the
     * end.
     */
    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
