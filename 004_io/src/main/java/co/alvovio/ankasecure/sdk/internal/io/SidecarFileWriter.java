package co.alvovio.ankasecure.sdk.internal.io;

import co.alvovio.ankasecure.sdk.exception.DestinationExistsException;
import co.alvovio.ankasecure.sdk.exception.LocalFileException;
import co.alvovio.ankasecure.sdk.exception.StaleSidecarException;
import co.alvovio.ankasecure.sdk.exception.StreamIntegrityException;
import co.alvovio.ankasecure.sdk.model.OverwritePolicy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a streamed response to a {@code <destination>.part} sidecar next to the destination and
 * promotes it to the destination (rename) only when the whole body arrived, the pre-commit gate
 * passed and, for a trailing-verdict response, the verdict is {@code VALID}. Anything else leaves
 * the destination untouched and removes the sidecar.
 *
 * <p>A trailing-verdict body is {@code multipart/*} with two parts: the content, then a JSON verdict
 * object {@code {"verdict","gcmTagVerdict","signatureVerdict","reason","correlationId"}}.
 */
public final class SidecarFileWriter {

    private static final Logger devLogger = LoggerFactory.getLogger("co.alvovio.cli.dev");

    private static final String SIDECAR_SUFFIX = ".part";
    /** Upper bound on the verdict part. */
    private static final int MAX_VERDICT_BYTES = 64 * 1024;
    private static final String ABSENT = "ABSENT";
    private static final String MALFORMED = "MALFORMED";

    private final Path destination;
    private final Path sidecar;
    private final OverwritePolicy policy;
    private Runnable preCommitGate = () -> { };
    private boolean finished;

    private SidecarFileWriter(Path destination, Path sidecar, OverwritePolicy policy) {
        this.destination = destination;
        this.sidecar = sidecar;
        this.policy = policy;
    }

    /**
     * Claims the sidecar of {@code destination}. Under {@link OverwritePolicy#FAIL_IF_EXISTS} an
     * existing destination fails with {@link DestinationExistsException} and a left-over sidecar
     * with {@link StaleSidecarException}; under {@link OverwritePolicy#OVERWRITE} a left-over
     * sidecar is reclaimed.
     */
    public static SidecarFileWriter open(Path destination, OverwritePolicy policy) throws IOException {
        Path sidecar = destination.resolveSibling(destination.getFileName() + SIDECAR_SUFFIX);
        if (policy == OverwritePolicy.FAIL_IF_EXISTS && Files.exists(destination)) {
            throw new DestinationExistsException(destination, null);
        }
        if (policy == OverwritePolicy.OVERWRITE) {
            Files.deleteIfExists(sidecar);
        }
        try {
            Files.createFile(sidecar);
        } catch (FileAlreadyExistsException e) {
            throw new StaleSidecarException(sidecar, destination, e);
        }
        return new SidecarFileWriter(destination, sidecar, policy);
    }

    /**
     * Writes {@code content} to {@code destination} through a sidecar, under {@code policy}.
     *
     * @throws LocalFileException when the file cannot be written
     */
    public static void write(Path destination, OverwritePolicy policy, byte[] content) {
        SidecarFileWriter writer = null;
        try {
            writer = open(destination, policy);
            writer.completePlain(new ByteArrayInputStream(content));
        } catch (IOException e) {
            throw new LocalFileException(destination, LocalFileException.Access.WRITE, e);
        } finally {
            if (writer != null) {
                writer.abort();
            }
        }
    }

    /** Sets a check that must pass (return normally) before the sidecar is promoted. */
    public void withPreCommitGate(Runnable gate) {
        this.preCommitGate = gate;
    }

    /** Copies the whole body to the sidecar and promotes it. */
    public void completePlain(InputStream body) throws IOException {
        try (OutputStream out = Files.newOutputStream(sidecar)) {
            body.transferTo(out);
        }
        commit();
    }

    /**
     * Writes the content part of a trailing-verdict multipart body to the sidecar, reads the
     * verdict part and promotes the sidecar only on a {@code VALID} verdict.
     *
     * @throws StreamIntegrityException when the verdict is missing, malformed or not {@code VALID}
     */
    public StreamVerdictView completeVerdictFramed(InputStream body, String multipartBoundary) throws IOException {
        MultipartScanner scanner = new MultipartScanner(body, multipartBoundary);
        // Preamble, then the content part.
        if (!scanner.skipToPart()) {
            throw integrity(ABSENT, "no content part in the response");
        }
        boolean more;
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(sidecar))) {
            if (!scanner.copyPart(out)) {
                throw integrity(ABSENT, "response ended inside the content part");
            }
            more = scanner.nextPartFollows();
        }
        if (!more) {
            throw integrity(ABSENT, "response carried no verdict part");
        }
        BoundedBuffer verdictBytes = new BoundedBuffer(MAX_VERDICT_BYTES);
        if (!scanner.copyPart(verdictBytes)) {
            throw integrity(ABSENT, "response ended inside the verdict part");
        }
        StreamVerdictView view = parseVerdict(verdictBytes.toString(StandardCharsets.UTF_8), verdictBytes.overflow);
        if (!view.isValid()) {
            throw new StreamIntegrityException(
                    "End-of-stream integrity verdict is " + view.verdict() + "; the output was discarded (fail-closed)",
                    null, view.verdict(), view.reason(), view.correlationId(), null);
        }
        commit();
        return view;
    }

    /** Removes the sidecar unless it was promoted. Never throws. */
    public void abort() {
        if (finished) {
            return;
        }
        finished = true;
        try {
            Files.deleteIfExists(sidecar);
        } catch (IOException | RuntimeException e) {
            devLogger.warn("Could not remove sidecar {}", sidecar, e);
        }
    }

    private void commit() throws IOException {
        preCommitGate.run();
        try {
            if (policy == OverwritePolicy.OVERWRITE) {
                Files.move(sidecar, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } else {
                Files.move(sidecar, destination);
            }
        } catch (FileAlreadyExistsException e) {
            throw new DestinationExistsException(destination, e);
        }
        finished = true;
    }

    private static StreamVerdictView parseVerdict(String json, boolean overflow) {
        if (overflow) {
            throw integrity(MALFORMED, "verdict part exceeds " + MAX_VERDICT_BYTES + " bytes");
        }
        JsonObject o;
        try {
            JsonElement e = JsonParser.parseString(json);
            o = e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            o = null;
        }
        String verdict = o != null ? text(o, "verdict") : null;
        if (verdict == null) {
            throw integrity(MALFORMED, "verdict part is not a verdict object");
        }
        return new StreamVerdictView(verdict, text(o, "gcmTagVerdict"), text(o, "signatureVerdict"),
                text(o, "reason"), text(o, "correlationId"));
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static StreamIntegrityException integrity(String verdict, String reason) {
        return new StreamIntegrityException(
                "End-of-stream integrity verdict was not received; the output was discarded (fail-closed)",
                null, verdict, reason, null, null);
    }

    /** In-memory sink that keeps at most {@code limit} bytes and records an overflow. */
    private static final class BoundedBuffer extends ByteArrayOutputStream {
        private final int limit;
        private boolean overflow;

        BoundedBuffer(int limit) {
            this.limit = limit;
        }

        @Override
        public void write(int b) {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            int room = Math.max(0, limit - count);
            overflow |= len > room;
            super.write(b, off, Math.min(len, room));
        }
    }

    /**
     * Reads a multipart body part by part. The delimiter is CRLF "--" boundary (RFC 2046); the
     * body is read as if preceded by CRLF, so a delimiter at the very start is found too.
     */
    private static final class MultipartScanner {
        private final InputStream in;
        private final byte[] delimiter;
        private final int[] failure;
        private final byte[] buf = new byte[64 * 1024];
        private int pos;
        private int lim;
        /** Delimiter bytes already matched when the next scan starts (2: the virtual CRLF). */
        private int carried = 2;

        MultipartScanner(InputStream in, String boundary) {
            this.in = in;
            this.delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            this.failure = new int[delimiter.length];
            for (int i = 1, k = 0; i < delimiter.length; i++) {
                while (k > 0 && delimiter[i] != delimiter[k]) {
                    k = failure[k - 1];
                }
                if (delimiter[i] == delimiter[k]) {
                    k++;
                }
                failure[i] = k;
            }
        }

        /** Skips the preamble and the first delimiter line; false when no part follows. */
        boolean skipToPart() throws IOException {
            return copyUntilDelimiter(OutputStream.nullOutputStream()) && nextPartFollows();
        }

        /** Skips the part's headers and copies its body; false when the body ends first. */
        boolean copyPart(OutputStream out) throws IOException {
            if (!skipHeaders()) {
                return false;
            }
            return copyUntilDelimiter(out);
        }

        /** After a delimiter: true for another part, false for the close delimiter or the end. */
        boolean nextPartFollows() throws IOException {
            int c = read();
            if (c == '-') {
                return false;
            }
            while (c == ' ' || c == '\t') {
                c = read();
            }
            return c == '\r' && read() == '\n';
        }

        private boolean skipHeaders() throws IOException {
            int lineLength = 0;
            int c;
            while ((c = read()) != -1) {
                if (c == '\n') {
                    if (lineLength == 0) {
                        return true;
                    }
                    lineLength = 0;
                } else if (c != '\r') {
                    lineLength++;
                }
            }
            return false;
        }

        /**
         * Copies bytes to {@code out} up to the next delimiter (consumed, not copied); false when
         * the body ends first. Bytes of a partial match are always a delimiter prefix, so they are
         * written from {@code delimiter} when the match breaks.
         */
        private boolean copyUntilDelimiter(OutputStream out) throws IOException {
            int matched = carried;
            carried = 0;
            while (pos < lim || fill()) {
                if (matched == 0) {
                    int start = pos;
                    while (pos < lim && buf[pos] != delimiter[0]) {
                        pos++;
                    }
                    out.write(buf, start, pos - start);
                    if (pos == lim) {
                        continue;
                    }
                }
                byte b = buf[pos++];
                while (matched > 0 && b != delimiter[matched]) {
                    int next = failure[matched - 1];
                    out.write(delimiter, 0, matched - next);
                    matched = next;
                }
                if (b == delimiter[matched]) {
                    matched++;
                } else {
                    out.write(b);
                }
                if (matched == delimiter.length) {
                    return true;
                }
            }
            return false;
        }

        private int read() throws IOException {
            if (pos == lim && !fill()) {
                return -1;
            }
            return buf[pos++] & 0xff;
        }

        private boolean fill() throws IOException {
            int n = in.read(buf, 0, buf.length);
            pos = 0;
            lim = Math.max(n, 0);
            return n > 0;
        }
    }
}
