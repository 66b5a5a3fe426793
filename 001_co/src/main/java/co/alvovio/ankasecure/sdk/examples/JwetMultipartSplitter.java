package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.exception.InvalidInputException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Splits a <em>multipart/form-data</em> temp file into its constituent parts, storing the ciphertext
 * envelope in a temporary file and returning it with the protected header.
 */
public final class JwetMultipartSplitter {

    private static final byte[] CRLF = {13, 10};
    private static final ObjectMapper JSON = new ObjectMapper();

    private JwetMultipartSplitter() {
        // utility class
    }

    /**
     * Splits the supplied multipart file.
     *
     * @param multipart path to the multipart/form-data file
     * @return parsed parts, including temporary ciphertext envelope location
     */
    @SneakyThrows
    public static Parts split(Path multipart) {
        // The whole multipart file is loaded into memory, so its size is limited by the heap.
        byte[] bytes = Files.readAllBytes(multipart);

        // The first line, up to the first CRLF, is taken as the boundary. A missing CRLF (-1) or a
        // line shorter than 2 bytes is rejected.
        int boundaryEnd = indexOf(bytes, CRLF, 0);
        if (boundaryEnd < 2) {
            throw new InvalidInputException("boundary not found");
        }

        byte[] boundary = Arrays.copyOfRange(bytes, 0, boundaryEnd);
        byte[] boundaryMid = concat(CRLF, boundary);
        // The closing delimiter is CRLF + boundary + "--". For boundary "--abc", boundaryMid is 7
        // bytes and boundaryTail is 9.
        byte[] boundaryTail = concat(boundaryMid, "--".getBytes());

        // If there is no blank line, indexOf returns -1 and headerStart becomes 3, which the check
        // below catches.
        int headerStart = indexOf(bytes, new byte[]{13, 10, 13, 10}, boundaryEnd) + 4;
        int headerEnd = indexOf(bytes, boundaryMid, headerStart);
        if (headerStart < 4 || headerEnd < headerStart) {
            throw new InvalidInputException("header part missing");
        }
        // ISO-8859-1 maps each byte to one char, so the slice length in chars equals the byte
        // count.
        String headerJson = new String(bytes, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1).trim();
        JsonNode header = JSON.readTree(headerJson);
        JsonNode protectedNode = header.get("protected");
        if (protectedNode == null || !protectedNode.isTextual()) {
            throw new InvalidInputException("missing \"protected\"");
        }
        String protectedB64 = protectedNode.asText();

        // The second part's headers end at the first blank line (CRLFCRLF) after its boundary; the
        // payload starts right after it, whatever header lines the part carries.
        int dataStart = indexOf(bytes, new byte[]{13, 10, 13, 10}, headerEnd + boundaryMid.length) + 4;
        int dataEnd = indexOf(bytes, boundaryTail, dataStart);
        if (dataStart < 4 || dataEnd < dataStart) {
            throw new InvalidInputException("closing boundary not found");
        }

        // The caller owns this temp file and should call Parts.cleanup() when done with it.
        Path envelope = Files.createTempFile("jwenc_", ".bin");
        Files.write(envelope, Arrays.copyOfRange(bytes, dataStart, dataEnd));

        return new Parts(protectedB64, envelope);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Components required to verify/decrypt a multipart JWE message.
     */
    public static final class Parts {
        private final String protectedB64;
        private final Path envelope;

        Parts(String protectedB64, Path envelope) {
            this.protectedB64 = protectedB64;
            this.envelope = envelope;
        }

        public String protectedB64() {
            return protectedB64;
        }

        public Path envelope() {
            return envelope;
        }

        /**
         * Deletion errors are swallowed, so calling this twice or after the file is gone has no
         * effect.
         */
        public void cleanup() {
            try {
                Files.deleteIfExists(envelope);
            } catch (IOException ignore) {
                // best-effort cleanup
            }
        }
    }
}
