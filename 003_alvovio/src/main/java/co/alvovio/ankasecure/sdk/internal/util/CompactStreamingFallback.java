package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;

import org.slf4j.Logger;

/**
 * Runs a compact-vs-streaming file operation pair with the 413 fallback.
 *
 * <p>The compact endpoint is attempted first. If the server answers
 * {@code 413}, this routes exactly once to the streaming variant.</p>
 */
public final class CompactStreamingFallback {

    private static final int HTTP_PAYLOAD_TOO_LARGE = 413;

    private CompactStreamingFallback() {
        throw new AssertionError("Utility class");
    }

    /**
     * Executes {@code compact}, falling back to {@code streaming} exactly once on
     * a server 413. Any non-413 exception propagates unchanged.
     *
     * <p>On the 413 path the cached {@link CryptoLimitsDiscoveryClient} entry is
     * invalidated and a single WARN is logged, so the caller sees the
     * operation succeed via streaming instead of failing.</p>
     *
     * @param compact   the compact-endpoint operation (attempted first)
     * @param streaming the streaming-endpoint operation (the 413 reroute target)
     * @param limits    discovery client whose cache is dropped on reroute
     * @param userLogger SDK user logger receiving the reroute WARN
     */
    public static <T> T runWithStreamingFallback(FileOperation<T> compact,
                                                 FileOperation<T> streaming,
                                                 CryptoLimitsDiscoveryClient limits,
                                                 Logger userLogger)
            throws AnkaSecureSdkException {
        try {
            // The compact endpoint is always tried first; the streaming operation runs only after
            // it has failed with a 413.
            return compact.execute();
        } catch (AnkaSecureSdkException e) {
            // Any other status, including -1 for a failure with no HTTP response, propagates
            // unchanged.
            if (e.getHttpStatus() != HTTP_PAYLOAD_TOO_LARGE) {
                throw e; // only a 413 triggers the fallback
            }
            userLogger.warn("payload exceeded server limit; retried via streaming");
            // The cache is dropped before the streaming call, so it is cleared even if the
            // streaming call then fails.
            limits.invalidate(); // limits may be stale
            // Not wrapped, so a failure here, even another 413, propagates; the reroute happens at
            // most once.
            return streaming.execute();
        }
    }

    /** A single file-reading operation that can surface an {@link AnkaSecureSdkException}. */
    @FunctionalInterface
    public interface FileOperation<T> {
        T execute() throws AnkaSecureSdkException;
    }
}
