/*
 * Builds a multipart/form-data request body whose size is fixed at build time and whose bytes are
 * written on a background thread. Callers get a builder, add in-memory parts or file parts, and
 * call build, which freezes the parts and precomputes the total length. When OkHttp calls writeTo,
 * a shared daemon pool writes every part and the closing boundary, then closes the sink and
 * settles the completion future. A byte count that differs from the declared length fails that
 * future.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class MultipartStreamBody extends RequestBody {
    /**
     * Ends every part body, and is counted in contentLength once per part.
     */
    private static final byte[] crlf = {'\r', '\n'};
    public static final MediaType octetStreamMediaType = MediaType.get("application/octet-stream");
    /**
     * Shared by all instances. A cached pool reuses idle threads and creates new ones when every
     * existing thread is busy writing.
     */
    private static final ExecutorService uploadExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicLong counter = new AtomicLong();

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are numbered from 1 and marked as daemon threads, so a pending upload never
            // keeps the JVM from exiting.
            Thread thread = new Thread(runnable, "acme-duplex-writer-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private final List<MultipartPart> parts;
    private final String boundary;
    private final MediaType contentType;
    private final long contentLength;
    private final CompletableFuture<Void> completion = new CompletableFuture<>();

    /**
     * Only the builder calls this constructor. The parts are copied so that later builder calls
     * cannot change a body that is already built.
     */
    private MultipartStreamBody(List<MultipartPart> parts, String boundary) {
        this.parts = List.copyOf(parts);
        this.boundary = boundary;
        this.contentType = MediaType.get("multipart/form-data; boundary=" + boundary);
        // The total is the sum over all parts of header bytes, body bytes and the CRLF, plus the
        // closing boundary. Example: a part with a 120-byte header and a 40-byte body, and a part
        // with a 130-byte header and a 1000-byte file, give (120+40+2)+(130+1000+2)+58 = 1352. The
        // 58 is the closing line for the 52-character boundary the builder generates.
        long result = 0L;
        for (MultipartPart part : this.parts) {
            result += part.headers.length + part.bodyLength + crlf.length;
        }
        this.contentLength = result + closingBoundaryBytes(boundary).length;
    }

    private static byte[] closingBoundaryBytes(String boundary) {
        return ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    }

    public static MultipartStreamBuilder builder() {
        return new MultipartStreamBuilder();
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return contentLength;
    }

    /**
     * Duplex lets writeTo return while the background thread still holds and writes the sink.
     */
    @Override
    public boolean isDuplex() {
        return true;
    }

    /**
     * One-shot tells OkHttp not to transmit this body a second time, for example on a retry.
     */
    @Override
    public boolean isOneShot() {
        return true;
    }

    /**
     * Completes normally once the sink is closed with every byte written, or exceptionally with
     * the first failure. Callers can wait on it to learn when the upload has finished.
     */
    public CompletableFuture<Void> getCompletion() {
        return completion;
    }

    @Override
    public void writeTo(BufferedSink sink) {
        Objects.requireNonNull(sink, "sink");
        // writeTo returns at once, and write errors surface only through completion, never as an
        // exception from this method.
        uploadExecutor.execute(() -> {
            Throwable failure = null;
            try {
                writeParts(sink);
            } catch (Throwable error) {
                failure = error;
            }
            // The sink is closed even after a failed write, which ends the request stream. A close
            // error is recorded only if writing succeeded, so the first failure is the one
            // reported.
            try {
                sink.close();
            } catch (Throwable error) {
                if (failure == null) {
                    failure = error;
                }
            }
            if (failure == null) {
                completion.complete(null);
            } else {
                completion.completeExceptionally(failure);
            }
        });
    }

    /**
     * bytesWritten tracks what was actually emitted, so it can be compared with the length
     * declared in contentLength.
     */
    private void writeParts(BufferedSink sink) throws IOException {
        long bytesWritten = 0L;
        for (MultipartPart part : parts) {
            sink.write(part.headers);
            bytesWritten += part.headers.length;
            // Byte parts carry body. File parts carry only sourceFactory, which is opened here at
            // send time and closed after its part.
            if (part.body != null) {
                sink.write(part.body);
                bytesWritten += part.body.length;
            } else {
                try (Source source = part.sourceFactory.open()) {
                    bytesWritten += sink.writeAll(source);
                }
            }
            sink.write(crlf);
            bytesWritten += crlf.length;
            // Flushing after each part pushes it out rather than buffering the whole body.
            sink.flush();
        }

        byte[] closingBoundary = closingBoundaryBytes(boundary);
        sink.write(closingBoundary);
        bytesWritten += closingBoundary.length;
        sink.flush();

        // A file whose size changed between build and send makes these two counts differ, and the
        // resulting IOException becomes the failure of completion.
        if (bytesWritten != contentLength) {
            throw new IOException(
                    "Request body truncated: declared " + contentLength + " bytes, emitted " +
                            bytesWritten + " (the payload changed size after the request was built)");
        }
    }

    /**
     * Opens a part's data at write time; writeParts closes the Source it returns.
     */
    @FunctionalInterface
    public interface SourceFactory {
        Source open() throws IOException;
    }

    /**
     * Exactly one of body and sourceFactory is set. bodyLength is fixed when the part is added,
     * and headers already begins with the boundary line.
     */
    private static final class MultipartPart {
        private final byte[] headers;
        private final long bodyLength;
        private final byte[] body;
        private final SourceFactory sourceFactory;

        MultipartPart(byte[] headers, long bodyLength, byte[] body, SourceFactory sourceFactory) {
            this.headers = headers;
            this.bodyLength = bodyLength;
            this.body = body;
            this.sourceFactory = sourceFactory;
        }
    }

    public static final class MultipartStreamBuilder {
        private final List<MultipartPart> parts = new ArrayList<>();
        /**
         * Generated randomly once per builder and repeated in every part header and in the closing
         * line.
         */
        private final String boundary = "----acme-duplex-" + UUID.randomUUID();

        private MultipartStreamBuilder() {
        }

        public MultipartStreamBuilder addBytesPart(String name, String filename, MediaType contentType, byte[] content) {
            Objects.requireNonNull(content, "content");
            byte[] headers = partHeaders(name, filename, contentType, content.length);
            // The array is cloned, so changes the caller makes afterwards do not alter the bytes
            // that are sent.
            parts.add(new MultipartPart(headers, content.length, content.clone(), null));
            return this;
        }

        public MultipartStreamBuilder addFilePart(String name, String filename, File file) {
            return addTypedFilePart(name, filename, octetStreamMediaType, file);
        }

        public MultipartStreamBuilder addTypedFilePart(String name, String filename, MediaType contentType, File file) {
            Objects.requireNonNull(file, "file");
            return addStreamedFilePart(name, filename, contentType, file, () -> Okio.source(file));
        }

        public MultipartStreamBuilder addStreamedFilePart(String name, String filename, MediaType contentType,
                                                          File file, SourceFactory sourceFactory) {
            Objects.requireNonNull(file, "file");
            Objects.requireNonNull(sourceFactory, "sourceFactory");
            // The length is taken now and baked into the part header and into contentLength, while
            // the factory is opened only when the body is written.
            long length = file.length();
            byte[] headers = partHeaders(name, filename, contentType, length);
            parts.add(new MultipartPart(headers, length, null, sourceFactory));
            return this;
        }

        /**
         * An empty part list is refused, so every body has at least one part before the closing
         * boundary.
         */
        public MultipartStreamBody build() {
            if (parts.isEmpty()) {
                throw new IllegalStateException("A multipart body must carry at least one part");
            }
            return new MultipartStreamBody(parts, boundary);
        }

        /**
         * Produces the boundary line, a Content-Disposition line with the name and an optional
         * filename, an optional Content-Type, a Content-Length, then a blank line ahead of the
         * body bytes.
         */
        private byte[] partHeaders(String name, String filename, MediaType contentType, long length) {
            Objects.requireNonNull(name, "name");
            StringBuilder sb = new StringBuilder();
            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"")
                    .append(escapeHeaderValue(name))
                    .append('"');
            if (filename != null) {
                sb.append("; filename=\"")
                        .append(escapeHeaderValue(filename))
                        .append('"');
            }
            sb.append("\r\n");
            if (contentType != null) {
                sb.append("Content-Type: ").append(contentType).append("\r\n");
            }
            sb.append("Content-Length: ").append(length).append("\r\n");
            sb.append("\r\n");
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Percent-encodes quote, CR and LF so that a value cannot end the quoted string or the
         * header line; for example a"b becomes a%22b.
         */
        private static String escapeHeaderValue(String value) {
            return value.replace("\"", "%22")
                    .replace("\r", "%0D")
                    .replace("\n", "%0A");
        }
    }
}
