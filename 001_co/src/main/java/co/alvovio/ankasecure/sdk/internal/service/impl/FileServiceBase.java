package co.alvovio.ankasecure.sdk.internal.service.impl;

import co.alvovio.ankasecure.sdk.internal.io.SidecarFileWriter;
import co.alvovio.ankasecure.sdk.internal.util.FileValidator;
import co.alvovio.ankasecure.sdk.internal.util.JwetMultipartSplitter;
import co.alvovio.ankasecure.sdk.model.OverwritePolicy;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Function;

import unnamed.AnkaSecureOpenApiClient;
import unnamed.ApiException;

/**
 * What the file-handling services share: the OpenAPI client, the overwrite policy for file
 * outputs, the compact file round trip and the split of a streamed artifact.
 */
abstract class FileServiceBase {

    final AnkaSecureOpenApiClient api;

    final OverwritePolicy overwritePolicy;

    FileServiceBase(AnkaSecureOpenApiClient api, OverwritePolicy overwritePolicy) {
        this.api = Objects.requireNonNull(api, "api");
        this.overwritePolicy = Objects.requireNonNull(overwritePolicy, "overwritePolicy");
    }

    /**
     * Checks both paths, runs {@code op} on the input as {@code read} gives it and writes what
     * {@code content} takes from the result to {@code output} through a sidecar.
     */
    <I, R> R compactFile(Path input, Path output, Function<Path, I> read, Function<I, R> op,
                         Function<R, byte[]> content) {
        FileValidator.ensureReadable(input);
        FileValidator.ensureWritable(output);
        R result = op.apply(read.apply(input));
        SidecarFileWriter.write(output, overwritePolicy, content.apply(result));
        return result;
    }

    /** Runs {@code call} on the parts split from the artifact at {@code input}, then removes their temp file. */
    static <R> R withRawParts(Path input, PartsCall<R> call) throws ApiException, IOException {
        JwetMultipartSplitter.RawParts parts = JwetMultipartSplitter.splitRaw(input);
        try {
            return call.apply(parts);
        } finally {
            parts.cleanup();
        }
    }

    /** A streaming call on a split artifact. */
    @FunctionalInterface
    interface PartsCall<R> {
        R apply(JwetMultipartSplitter.RawParts parts) throws ApiException, IOException;
    }
}
