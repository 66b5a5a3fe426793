/*
 * Checks SidecarFileWriter, which writes into "<destination>.part" and moves that file to the
 * destination only on success. framed builds a multipart body: an octet-stream part with the
 * content, a JSON part with the verdict, then the closing delimiter. open checks the
 * OverwritePolicy first. completeVerdictFramed or completePlain then writes the data, and abort
 * clears what a failed completion left behind. The tests cover a valid verdict, an INVALID or
 * missing verdict, existing files under each policy, and a failing pre-commit gate.
 */
package co.alvovio.ankasecure.sdk.internal.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.alvovio.ankasecure.sdk.exception.DestinationExistsException;
import co.alvovio.ankasecure.sdk.exception.StaleSidecarException;
import co.alvovio.ankasecure.sdk.exception.StreamIntegrityException;
import co.alvovio.ankasecure.sdk.model.OverwritePolicy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SidecarFileWriterTest {

    @TempDir
    Path dir;

    /**
     * The content bytes are copied raw between the ASCII head and tail, so any byte sequence in it
     * reaches the parser unchanged.
     */
    private static InputStream framed(String boundary, byte[] content, String verdictJson) {
        String head = "--" + boundary + "\r\nContent-Type: application/octet-stream\r\n\r\n";
        String tail = "\r\n--" + boundary + "\r\nContent-Type: application/json\r\n\r\n" + verdictJson
                + "\r\n--" + boundary + "--\r\n";
        byte[] h = head.getBytes(StandardCharsets.ISO_8859_1);
        byte[] t = tail.getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[h.length + content.length + t.length];
        System.arraycopy(h, 0, all, 0, h.length);
        System.arraycopy(content, 0, all, h.length, content.length);
        System.arraycopy(t, 0, all, h.length + content.length, t.length);
        return new ByteArrayInputStream(all);
    }

    @Test
    void validVerdictPromotesContentExactly() throws IOException {
        // Content with CRLFs and a near-boundary run, larger than one read buffer.
        byte[] content = ("x\r\n--b\r\n--bound" + "y".repeat(70_000) + "\r\n-").getBytes(StandardCharsets.ISO_8859_1);
        Path out = dir.resolve("plain.txt");
        SidecarFileWriter w = SidecarFileWriter.open(out, OverwritePolicy.FAIL_IF_EXISTS);
        StreamVerdictView view = w.completeVerdictFramed(framed("boundary", content,
                "{\"verdict\":\"VALID\",\"gcmTagVerdict\":\"VALID\",\"signatureVerdict\":\"VALID\",\"correlationId\":\"c1\"}"),
                "boundary");
        assertArrayEquals(content, Files.readAllBytes(out));
        assertEquals("VALID", view.signatureVerdict());
        // Promoting the sidecar moves it, so no ".part" file is left beside the destination.
        assertFalse(Files.exists(dir.resolve("plain.txt.part")));
    }

    @Test
    void invalidVerdictPersistsNothing() throws IOException {
        Path out = dir.resolve("plain.txt");
        SidecarFileWriter w = SidecarFileWriter.open(out, OverwritePolicy.FAIL_IF_EXISTS);
        // An INVALID verdict throws, carrying the verdict, reason and correlationId taken from the
        // JSON part.
        StreamIntegrityException e = assertThrows(StreamIntegrityException.class, () -> w.completeVerdictFramed(
                framed("B", "secret".getBytes(StandardCharsets.UTF_8),
                        "{\"verdict\":\"INVALID\",\"gcmTagVerdict\":\"INVALID\",\"reason\":\"GCM_TAG_MISMATCH\",\"correlationId\":\"c2\"}"),
                "B"));
        // The test calls abort after the failed completion, and only then checks that neither the
        // destination nor the sidecar exists.
        w.abort();
        assertEquals("INVALID", e.getVerdict());
        assertEquals("GCM_TAG_MISMATCH", e.getReason());
        assertEquals("c2", e.getCorrelationId());
        assertFalse(Files.exists(out));
        assertFalse(Files.exists(dir.resolve("plain.txt.part")));
    }

    @Test
    void truncatedBodyIsAbsentVerdict() throws IOException {
        Path out = dir.resolve("plain.txt");
        SidecarFileWriter w = SidecarFileWriter.open(out, OverwritePolicy.OVERWRITE);
        // The body stops inside the first part, with no closing delimiter and no JSON part, so the
        // verdict is reported as ABSENT.
        InputStream cut = new ByteArrayInputStream("--B\r\n\r\npartial plaintext".getBytes(StandardCharsets.UTF_8));
        StreamIntegrityException e = assertThrows(StreamIntegrityException.class, () -> w.completeVerdictFramed(cut, "B"));
        assertEquals("ABSENT", e.getVerdict());
        w.abort();
        assertFalse(Files.exists(out));
    }

    @Test
    void failIfExistsGuardsDestinationAndStaleSidecar() throws IOException {
        Path out = dir.resolve("out.bin");
        Files.writeString(out, "old");
        // With FAIL_IF_EXISTS, an existing destination is refused when open is called, before any
        // data is read.
        assertThrows(DestinationExistsException.class, () -> SidecarFileWriter.open(out, OverwritePolicy.FAIL_IF_EXISTS));

        Path other = dir.resolve("other.bin");
        Files.writeString(dir.resolve("other.bin.part"), "left over");
        // A leftover ".part" file is refused as stale even though the destination itself is
        // absent.
        assertThrows(StaleSidecarException.class, () -> SidecarFileWriter.open(other, OverwritePolicy.FAIL_IF_EXISTS));
    }

    @Test
    void overwriteReclaimsSidecarAndReplacesDestination() throws IOException {
        Path out = dir.resolve("out.bin");
        Files.writeString(out, "old");
        Files.writeString(dir.resolve("out.bin.part"), "left over");
        // OVERWRITE accepts both the leftover sidecar and the existing destination, and the
        // destination ends up holding only the new data.
        SidecarFileWriter w = SidecarFileWriter.open(out, OverwritePolicy.OVERWRITE);
        w.completePlain(new ByteArrayInputStream("new".getBytes(StandardCharsets.UTF_8)));
        assertEquals("new", Files.readString(out));
        assertFalse(Files.exists(dir.resolve("out.bin.part")));
    }

    @Test
    void failingPreCommitGateLeavesDestinationUntouched() throws IOException {
        Path out = dir.resolve("out.bin");
        SidecarFileWriter w = SidecarFileWriter.open(out, OverwritePolicy.FAIL_IF_EXISTS);
        // The gate runs before the sidecar is promoted, and its exception reaches the caller
        // unchanged, so the destination is never created.
        w.withPreCommitGate(() -> { throw new IllegalStateException("upload failed"); });
        assertThrows(IllegalStateException.class,
                () -> w.completePlain(new ByteArrayInputStream("data".getBytes(StandardCharsets.UTF_8))));
        w.abort();
        assertFalse(Files.exists(out));
        assertFalse(Files.exists(dir.resolve("out.bin.part")));
    }
}
