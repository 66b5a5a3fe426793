package co.alvovio.ankasecure.sdk.internal.util;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caching discovery client for the server's cryptographic plaintext payload limit.
 * <p>Queries the fetcher on first use and caches the result in memory for
 * 60 seconds. If the fetcher fails, logs a debug message and uses the
 * default of 4 MB; a non-positive fetched value also falls back to the default.
 * <p>Thread-safe: concurrent calls from multiple threads are coordinated
 * so only one fetch is in flight at a time.
 *
 * @see CompactStreamingFallback
 * @see StreamingThresholdHelper
 */
public class CryptoLimitsDiscoveryClient {

    private static final Logger logger = LoggerFactory.getLogger("co.alvovio.cli.dev");

    /** The default maxPlaintextBytes when discovery fails: 4 MB. */
    public static final long DEFAULT_MAX_PLAINTEXT_BYTES = 4_000_000L;

    private final LimitsFetcher fetcher;
    private final Object lock = new Object();
    /**
     * -1 marks "never fetched or invalidated". A completed fetch always stores a positive value,
     * so <= 0 reliably means the cache is empty.
     */
    private volatile long cachedMaxPlaintextBytes = -1L;
    private volatile long cachedAtMillis = 0L;

    /**
     * Creates a new discovery client.
     *
     * @param fetcher the backend fetcher that retrieves the raw plaintext limit
     *                from the server; must not be null
     */
    public CryptoLimitsDiscoveryClient(LimitsFetcher fetcher) {
        this.fetcher = Objects.requireNonNull(fetcher, "fetcher");
    }

    /**
     * Returns the cached maxPlaintextBytes, fetching it from the server if the
     * cache has expired or has not yet been populated.
     * <p>On any fetch error, logs a debug message and returns
     * {@link #DEFAULT_MAX_PLAINTEXT_BYTES} (4 MB).
     *
     * @return the maximum plaintext size in bytes for compact operations
     */
    public long getMaxPlaintextBytes() {
        long nowMs = System.currentTimeMillis();
        long value = cachedMaxPlaintextBytes;

        // Fast path without locking: a positive value younger than 60,000 ms is returned directly.
        // Age is counted from when the fetch completed.
        if (value <= 0 || (nowMs - cachedAtMillis) >= 60_000L) {
            synchronized (lock) {
                // Re-checked under the lock so threads that queued behind a fetch reuse its result
                // instead of fetching again.
                nowMs = System.currentTimeMillis();
                if (cachedMaxPlaintextBytes <= 0 || (nowMs - cachedAtMillis) >= 60_000L) {
                    long fetched;
                    try {
                        // The fetch runs while holding the lock, so other callers needing a
                        // refresh wait for it to finish.
                        fetched = fetcher.fetchMaxPlaintextBytes();
                        if (fetched <= 0) {
                            fetched = DEFAULT_MAX_PLAINTEXT_BYTES;
                        }
                    } catch (Exception e) {
                        logger.debug("crypto payload-limit discovery unavailable; "
                                + "using default {} bytes", DEFAULT_MAX_PLAINTEXT_BYTES);
                        fetched = DEFAULT_MAX_PLAINTEXT_BYTES;
                    }
                    cachedMaxPlaintextBytes = fetched;
                    // Stamped after the fetch, so a slow fetch does not shorten the next 60-second
                    // window.
                    cachedAtMillis = System.currentTimeMillis();
                }
                // Reads the field, not the local value, since this or another thread may have just
                // refreshed it.
                return cachedMaxPlaintextBytes;
            }
        }
        return value;
    }

    /**
     * Clears the cached limit value, forcing a fresh fetch on the next call to
     * {@link #getMaxPlaintextBytes()}.
     */
    public void invalidate() {
        synchronized (lock) {
            // Both fields are reset under the same lock as the fetch, so an invalidate cannot
            // interleave with a store.
            cachedMaxPlaintextBytes = -1;
            cachedAtMillis = 0;
        }
    }

    /**
     * Alias for {@link #invalidate()} followed by {@link #getMaxPlaintextBytes()}.
     *
     * @return the refreshed limit in bytes
     */
    public long refresh() {
        invalidate();
        return getMaxPlaintextBytes();
    }

    /**
     * Functional interface for fetching the raw plaintext limit from the server.
     * Implementations should propagate exceptions on failure; the caller handles
     * them by returning the default.
     */
    @FunctionalInterface
    public interface LimitsFetcher {
        /**
         * Fetches the maximum plaintext payload size in bytes from the server.
         *
         * @return the plaintext limit in bytes
         * @throws Exception on any error
         */
        long fetchMaxPlaintextBytes() throws Exception;
    }
}
