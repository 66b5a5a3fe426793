package co.alvovio.ankasecure.sdk.internal.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import unnamed.ApiException;

/**
 * Splits a JWET multipart MIME file into its two constituent parts:
 * <ol>
 *   <li>JWE header JSON (optionally typed as {@code T})</li>
 *   <li>Opaque JWE payload bytes, copied verbatim to a temporary file</li>
 * </ol>
 *
 * <p>Deserialisation of the header part is reflection-driven so a single
 * code path can parse any header class that declares a static
 * {@code fromJson(String)} factory; classes without one are parsed with Gson.
 * <p>The payload bytes are written to a temporary file. The caller is
 * responsible for deleting the temporary file once it is no longer needed.
 *
 * @see co.alvovio.ankasecure.sdk.internal.util.EnvelopeFormatDetector
 */
public final class JwetMultipartSplitter {

    /**
     * Line terminators of the multipart layout. The first line's terminator (CRLF or LF) is reused
     * for every boundary offset below, while part headers always end at a blank CRLF line.
     */
    private static final byte[] crlfDelimiter = {0x0D, 0x0A};
    private static final byte[] lfDelimiter = {0x0A};
    private static final byte[] doubleCrlfDelimiter = {0x0D, 0x0A, 0x0D, 0x0A};
    private static final byte[] doubleLfDelimiter = {0x0A, 0x0A};

    /**
     * Gson skips JSON fields with no matching member, which the lenient fallback in parseHeader
     * relies on.
     */
    private static final Gson gson = new Gson();

    private JwetMultipartSplitter() {
        // Utility class
    }

    /**
     * Splits the given JWET multipart file into the raw header JSON plus the
     * envelope payload, without deserialising the header into a model.
     *
     * @param file the JWET multipart file; must not be null
     * @return a {@link RawParts} instance carrying the raw header JSON and a
     *         path to the payload bytes
     * @throws IOException if the file cannot be read or a temporary file cannot
     *                     be created
     * @throws ApiException if the file does not match the expected JWET multipart
     *                      format
     */
    public static RawParts splitRaw(Path file) throws IOException, ApiException {
        Objects.requireNonNull(file, "file");

        // The whole file is loaded into memory and the payload is copied again below, so memory
        // use is about twice the file size.
        byte[] source = Files.readAllBytes(file);
        // The first line's own terminator selects the mode: CRLF when its line feed is preceded
        // by a carriage return, LF otherwise.
        int firstEnd = indexOfSequence(source, lfDelimiter, 0);
        byte[] boundaryDelimiter = lfDelimiter;

        if (firstEnd > 0 && source[firstEnd - 1] == 0x0D) {
            firstEnd--;
            boundaryDelimiter = crlfDelimiter;
        }

        // Rejects a file with no line break (-1) or a first line shorter than 2 bytes. This also
        // guarantees the boundary used for searching is never empty.
        if (firstEnd < 2) {
            throw new ApiException(
                    "Invalid file format: expected JWET multipart file (from encrypt-file-stream), "
                            + "but found a different format. "
                            + "Streaming operations require files encrypted with encrypt-file-stream. "
                            + "For JWE JSON files, use the non-streaming operations instead.");
        }

        // The boundary is the first line without its terminator, including the leading "--".
        // Example: "--b\r\n..." gives firstEnd 3, boundary "--b", afterFirstLine 5.
        byte[] boundary = Arrays.copyOfRange(source, 0, firstEnd);

        int afterFirstLine = firstEnd + boundaryDelimiter.length;
        // Part headers end at a blank line: two line endings of the detected kind.
        byte[] blankLine = boundaryDelimiter == crlfDelimiter ? doubleCrlfDelimiter : doubleLfDelimiter;
        int headerHeadersEnd = indexOfSequence(source, blankLine, afterFirstLine);
        int headerCapturedEntityStart = headerHeadersEnd + blankLine.length;
        int headerPartEnd = indexOfSequence(source, boundary, headerCapturedEntityStart);
        // The terminator before the next boundary line belongs to the delimiter, not the entity,
        // so it is excluded. Example: a boundary at offset 40 in CRLF mode gives entity end 38.
        int headerEntityEnd = headerPartEnd - boundaryDelimiter.length;
        // A missing closing boundary (-1) makes the end negative and lands here.
        if (headerEntityEnd < headerCapturedEntityStart) {
            throw new ApiException("Malformed JWET header part");
        }

        // ISO-8859-1 maps each byte to exactly one char and never fails on any input. trim strips
        // the surrounding whitespace and line breaks.
        String headerJson = new String(source, headerCapturedEntityStart,
                headerEntityEnd - headerCapturedEntityStart, StandardCharsets.ISO_8859_1).trim();

        // Skips the boundary line that closes the header part, together with its terminator.
        int afterHeaderBoundary = headerPartEnd + boundary.length + boundaryDelimiter.length;
        int payloadHeadersEnd = indexOfSequence(source, blankLine, afterHeaderBoundary);
        int payloadStart = payloadHeadersEnd + blankLine.length;
        int nextBoundary = indexOfSequence(source, boundary, payloadStart);
        // A payload with no closing boundary runs to the end of the file.
        if (nextBoundary < 0) {
            nextBoundary = source.length + boundaryDelimiter.length;
        }
        int payloadEnd = nextBoundary - boundaryDelimiter.length;

        byte[] payload = Arrays.copyOfRange(source, payloadStart, payloadEnd);
        // Created in the default temporary directory. From here on the caller owns the file and
        // must call cleanup().
        Path payloadFile = Files.createTempFile("jwenc_", ".bin");
        Files.write(payloadFile, payload);

        return new RawParts(headerJson, payloadFile);
    }

    /**
     * Splits the given JWET multipart file into a typed header plus raw envelope
     * payload.
     *
     * @param file        the JWET multipart file; must not be null
     * @param headerClass the header class; must not be null
     * @param <T>         header POJO type
     * @return a {@link Parts} instance carrying the deserialised header and a
     *         path to the payload bytes
     * @throws IOException if the file cannot be read or a temporary file cannot
     *                     be created
     * @throws ApiException if the header JSON is malformed or the file does not
     *                      match the expected JWET format
     */
    public static <T> Parts<T> split(Path file, Class<T> headerClass)
            throws IOException, ApiException {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(headerClass, "headerClass");

        // Same layout rules as splitRaw; the offset arithmetic in both methods must be changed
        // together.
        byte[] source = Files.readAllBytes(file);
        int firstEnd = indexOfSequence(source, lfDelimiter, 0);
        byte[] boundaryDelimiter = lfDelimiter;

        if (firstEnd > 0 && source[firstEnd - 1] == 0x0D) {
            firstEnd--;
            boundaryDelimiter = crlfDelimiter;
        }

        if (firstEnd < 2) {
            throw new ApiException(
                    "Invalid file format: expected JWET multipart file (from encrypt-file-stream), "
                            + "but found a different format. "
                            + "Streaming operations require files encrypted with encrypt-file-stream. "
                            + "For JWE JSON files, use the non-streaming operations instead.");
        }

        byte[] boundary = Arrays.copyOfRange(source, 0, firstEnd);

        int afterFirstLine = firstEnd + boundaryDelimiter.length;
        // Part headers end at a blank line: two line endings of the detected kind.
        byte[] blankLine = boundaryDelimiter == crlfDelimiter ? doubleCrlfDelimiter : doubleLfDelimiter;
        int headerHeadersEnd = indexOfSequence(source, blankLine, afterFirstLine);
        int headerCapturedEntityStart = headerHeadersEnd + blankLine.length;
        int headerPartEnd = indexOfSequence(source, boundary, headerCapturedEntityStart);
        int headerEntityEnd = headerPartEnd - boundaryDelimiter.length;
        if (headerEntityEnd < headerCapturedEntityStart) {
            throw new ApiException("Malformed JWET header part");
        }

        String headerJson = new String(source, headerCapturedEntityStart,
                headerEntityEnd - headerCapturedEntityStart, StandardCharsets.ISO_8859_1).trim();
        // Parsed before the temporary file is created, so a malformed header throws without
        // leaving a file behind.
        T headerValue = parseHeader(headerJson, headerClass);
        Objects.requireNonNull(headerValue, "header");

        int afterHeaderBoundary = headerPartEnd + boundary.length + boundaryDelimiter.length;
        int payloadHeadersEnd = indexOfSequence(source, blankLine, afterHeaderBoundary);
        int payloadStart = payloadHeadersEnd + blankLine.length;
        int nextBoundary = indexOfSequence(source, boundary, payloadStart);
        if (nextBoundary < 0) {
            nextBoundary = source.length + boundaryDelimiter.length;
        }
        int payloadEnd = nextBoundary - boundaryDelimiter.length;

        byte[] payload = Arrays.copyOfRange(source, payloadStart, payloadEnd);
        Path payloadFile = Files.createTempFile("jwenc_", ".bin");
        Files.write(payloadFile, payload);

        return new Parts<>(headerValue, headerJson, payloadFile);
    }

    /**
     * Parses a header JSON string into the supplied class. The class is expected
     * to declare a static {@code fromJson(String)} factory.
     *
     * <p>When the header contains fields not defined in the header class
     * (forward compatibility), a warning is printed to stderr and the JSON is
     * parsed leniently with Gson, ignoring the unknown fields.
     *
     * <p>When the header class does not declare a static {@code fromJson(String)}
     * method, this method falls back to deserialising the JSON into the class
     * using Gson directly.
     *
     * @param headerJson the JSON string representing the header
     * @param headerClass the expected header class
     * @param <T> the header class type
     * @return a typed header instance (or best-effort partial instance)
     * @throws ApiException if the JSON is malformed
     */
    @SuppressWarnings("unchecked")
    private static <T> T parseHeader(String headerJson, Class<T> headerClass) throws ApiException {
        // Try reflection-based fromJson first
        try {
            // getMethod finds public methods only, so a non-public fromJson is treated as absent
            // and Gson is used instead.
            Method fromJson = headerClass.getMethod("fromJson", String.class);
            // The null receiver works only because fromJson is expected to be static.
            Object result = fromJson.invoke(null, headerJson);
            return headerClass.cast(result);
        } catch (NoSuchMethodException ignored) {
            // No static fromJson(); fall through to Gson fallback below
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            // Detected only by the message text. An unknown-field error worded differently is
            // reported as invalid JSON rather than parsed leniently.
            if (cause instanceof IllegalArgumentException && cause.getMessage() != null
                    && cause.getMessage().contains("is not defined in")) {
                // Forward compatibility: unknown fields in JWET header
                // Print warning directly to stderr and fall through to Gson fallback
                System.err.println("WARNING: JWET header contains fields unknown to this SDK version."
                    + " Using lenient parsing for forward compatibility."
                    + " Consider updating to the latest SDK version.");
                // Fall through to Gson fallback below
            } else {
                // Any other failure inside fromJson is reported as invalid JSON, with the
                // underlying message.
                throw new ApiException("Invalid JWET header JSON: " + cause.getMessage());
            }
        } catch (IllegalAccessException e) {
            throw new ApiException("Cannot access fromJson() method");
        }

        // Gson fallback for classes without static fromJson and for unknown fields
        try {
            // Reached either when no fromJson exists or after the unknown-field warning.
            return gson.fromJson(headerJson, headerClass);
        } catch (JsonSyntaxException e) {
            throw new ApiException("Malformed JWET header JSON: " + e.getMessage());
        }
    }

    private static int indexOfSequence(byte[] source, byte[] target, int fromIndex) {
        // Naive scan, O(n*m). The loop bound prevents reading past the end. -1 means not found,
        // including when fewer bytes than the target remain after fromIndex.
        for (int i = fromIndex; i <= source.length - target.length; i++) {
            boolean found = true;
            for (int j = 0; j < target.length; j++) {
                if (source[i + j] != target[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Bundle returned from {@link #split(Path, Class)}: a typed header POJO,
     * its raw JSON form, and a path to the payload bytes.
     *
     * <p>Callers <b>MUST</b> call {@link #cleanup()} in a {@code finally}
     * block to remove the temporary payload file.
     *
     * @param <T> header POJO type
     */
    public static final class Parts<T> {
        private final T headerValue;
        private final String originalHeaderJson;
        private final Path envelopePath;

        Parts(T headerValue, String originalHeaderJson, Path envelopePath) {
            // A null header, e.g. from a parse that produced no object, fails here with
            // NullPointerException.
            this.headerValue = Objects.requireNonNull(headerValue, "header");
            this.originalHeaderJson = Objects.requireNonNull(originalHeaderJson, "originalHeaderJson");
            this.envelopePath = Objects.requireNonNull(envelopePath, "envelope");
        }

        /** @return the deserialised header POJO */
        public T header() {
            return headerValue;
        }

        /**
         * @return the raw JSON string as it appeared in the file's header part
         */
        public String originalHeaderJson() {
            return originalHeaderJson;
        }

        /** @return path to a temporary file containing the JWET payload bytes */
        public Path envelope() {
            return envelopePath;
        }

        /** Deletes the temporary payload file. Safe to call multiple times. */
        public void cleanup() {
            try {
                // deleteIfExists makes repeated calls harmless. An I/O error during deletion is
                // swallowed and the file may remain.
                Files.deleteIfExists(envelopePath);
            } catch (IOException ignored) {
                // best-effort cleanup
            }
        }
    }

    /**
     * Bundle returned from {@link #splitRaw(Path)}: the raw JSON header plus a
     * path to the payload bytes.
     *
     * <p>Callers <b>MUST</b> call {@link #cleanup()} in a {@code finally}
     * block to remove the temporary payload file.
     */
    public static final class RawParts {
        private final String rawHeaderJson;
        private final Path envelopePath;

        RawParts(String rawHeaderJson, Path envelopePath) {
            this.rawHeaderJson = Objects.requireNonNull(rawHeaderJson, "headerJson");
            this.envelopePath = Objects.requireNonNull(envelopePath, "envelope");
        }

        /** @return the raw JWE header JSON */
        public String headerJson() {
            return rawHeaderJson;
        }

        /** @return path to a temporary file containing the JWET payload bytes */
        public Path envelope() {
            return envelopePath;
        }

        /** Deletes the temporary payload file. Safe to call multiple times. */
        public void cleanup() {
            try {
                Files.deleteIfExists(envelopePath);
            } catch (IOException ignored) {
                // best-effort cleanup
            }
        }
    }
}
