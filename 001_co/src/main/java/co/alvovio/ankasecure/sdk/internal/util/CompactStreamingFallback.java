package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Shared 413-fallback wrapper for compact file cryptography operations.
 * <p>When a compact operation receives an HTTP 413 Content Too Large from the
 * server, this helper:
 * <ol>
 *   <li>Logs a fallback message,</li>
 *   <li>Invalidates the discovery cache,</li>
 *   <li>Retries the operation via the corresponding streaming operation.</li>
 * </ol>
 */
public final class CompactStreamingFallback {

    /**
     * The AssertionError also blocks instantiation through reflection.
     */
    private CompactStreamingFallback() {
        throw new AssertionError("Utility class");
    }

    /**
     * Executes a compact file operation; if the server returns 413,
     * executes the corresponding streaming fallback instead.
     *
     * @param compactOp     the compact operation to attempt first
     * @param streamingOp   the streaming fallback operation
     * @param limits        the discovery client for cache invalidation
     * @param logger        the SLF4J logger for the fallback warning
     * @param <T>           the return type of the operation
     * @return the result of whichever operation succeeded
     * @throws AnkaSecureSdkException if the streaming fallback fails, or if the
     *                                 compact operation fails with a non-413 status
     * @throws IOException            if a file I/O error occurs
     */
    public static <T> T runWithStreamingFallback(
            FileOperation<T> compactOp,
            FileOperation<T> streamingOp,
            CryptoLimitsDiscoveryClient limits,
            Logger logger) throws AnkaSecureSdkException, IOException {

        // Only an AnkaSecureSdkException with status 413 switches to streaming. An IOException
        // from the compact attempt, or any other status, reaches the caller unchanged.
        try {
            return compactOp.execute();
        } catch (AnkaSecureSdkException ex) {
            if (ex.getHttpStatus() != 413) {
                throw ex;
            }
            logger.warn("payload exceeded server limit; retried via streaming");
            // A 413 shows the cached limit no longer matches the server, so it is dropped and the
            // next size check fetches it again.
            limits.invalidate();
            // This runs once, with no further fallback. Its failure reaches the caller, and the
            // compact failure is discarded.
            return streamingOp.execute();
        }
    }

    /**
     * A file operation that may throw an {@link AnkaSecureSdkException} or
     * {@link IOException}.
     *
     * @param <T> the return type
     */
    @FunctionalInterface
    public interface FileOperation<T> {
        /**
         * Executes the file operation.
         *
         * @return the operation result
         * @throws AnkaSecureSdkException on SDK-level errors
         * @throws IOException            on file I/O errors
         */
        T execute() throws AnkaSecureSdkException, IOException;
    }
}
