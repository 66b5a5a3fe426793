/*
 * Streams a file from disk as an application/octet-stream request body, reporting the file's
 * current length and reopening the file on each write.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class FileRequestBody extends RequestBody {
    private static final MediaType octetStreamMediaType = MediaType.get("application/octet-stream");
    private final File file;

    public FileRequestBody(File file) {
        this.file = Objects.requireNonNull(file, "file");
    }

    @Override
    public MediaType contentType() {
        return octetStreamMediaType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        // A fresh source for each call lets the body be written more than once, and the source is
        // closed even if copying fails.
        try (Source source = Okio.source(file)) {
            sink.writeAll(source);
        }
    }
}
