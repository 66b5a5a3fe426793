/*
 * Tests JwetMultipartSplitter.splitRaw, which reads a multipart artifact file and returns the JSON
 * header part as text and the binary part as a separate file. The artifacts are written in
 * ISO-8859-1, so each char of the framing becomes exactly one byte. assertSplitsInto compares both
 * parts and calls cleanup in a finally block, so the envelope file is released even when an
 * assertion fails. The cases are CRLF framing with a closing boundary, LF framing without one, and
 * a compact JWE that must be refused.
 */
package co.alvovio.ankasecure.sdk.internal.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.ApiException;

class JwetMultipartSplitterTest {

    private static void assertSplitsInto(Path artifact, String header, byte[] envelope) throws Exception {
        JwetMultipartSplitter.RawParts parts = JwetMultipartSplitter.splitRaw(artifact);
        try {
            assertEquals(header, parts.headerJson());
            // The envelope comes back as a path, so its bytes are read from disk for the
            // comparison.
            assertArrayEquals(envelope, Files.readAllBytes(parts.envelope()));
        } finally {
            parts.cleanup();
        }
    }

    @Test
    void splitsTheHeaderJsonAndTheBinaryEnvelope(@TempDir Path dir) throws Exception {
        String header = "{\"protected\":\"eyJhbGciOiJkaXIifQ\",\"recipients\":[]}";
        // The envelope holds CR, LF, '-' and 0xFF, so the test fails if the splitter cuts the
        // binary part at a line break or decodes it as text.
        byte[] envelope = {0, 1, '\r', '\n', '-', (byte) 0xFF, 7};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--B\r\nContent-Type: application/jose+json\r\n\r\n" + header + "\r\n--B\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(envelope);
        out.write("\r\n--B--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        Path artifact = Files.write(dir.resolve("a.jwet"), out.toByteArray());

        assertSplitsInto(artifact, header, envelope);
    }

    @Test
    void aCompactJweIsNotAStreamingArtifact(@TempDir Path dir) throws Exception {
        // Five dot-separated Base64url segments with no multipart boundary make up the compact JWE
        // form, and splitRaw must reject it with ApiException.
        Path jwe = Files.writeString(dir.resolve("a.jwe"), "aGVhZGVy.a2V5.aXY.Y3Q.dGFn");

        assertThrows(ApiException.class, () -> JwetMultipartSplitter.splitRaw(jwe));
    }

    @Test
    void lfLineEndingsAndNoClosingBoundaryKeepTheWholeEnvelope(@TempDir Path dir) throws Exception {
        String header = "{\"protected\":\"eyJhbGciOiJkaXIifQ\"}";
        // This envelope again contains a CR LF pair, which must survive even though the framing
        // itself uses bare LF.
        byte[] envelope = {0, 1, '\r', '\n', 7};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--B\nContent-Type: application/jose+json\n\n" + header + "\n--B\n"
                + "Content-Type: application/octet-stream\n\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(envelope);
        // No closing boundary is written, so the envelope runs to the end of the file and must
        // come back whole.
        Path artifact = Files.write(dir.resolve("a.jwet"), out.toByteArray());

        assertSplitsInto(artifact, header, envelope);
    }
}
