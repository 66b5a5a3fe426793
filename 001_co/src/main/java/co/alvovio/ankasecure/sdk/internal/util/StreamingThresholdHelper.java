package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.ankasecure.sdk.internal.io.LocalFiles;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Helper for automatically selecting between compact and streaming operations
 * based on the local file size and the server's advertised payload limit.
 * <p>If the file size is greater than or equal to the discovered
 * {@code maxPlaintextBytes}, the helper recommends the streaming variant.
 *
 * @see CryptoLimitsDiscoveryClient
 */
public final class StreamingThresholdHelper {

    private final CryptoLimitsDiscoveryClient discoveryClient;

    /**
     * Creates a new helper backed by the given discovery client.
     *
     * @param limitsDiscovery the discovery client for fetching the limit;
     *                        must not be null
     */
    public StreamingThresholdHelper(CryptoLimitsDiscoveryClient limitsDiscovery) {
        this.discoveryClient = Objects.requireNonNull(
                limitsDiscovery, "limitsDiscovery");
    }

    /**
     * Determines whether the given file should be processed using a streaming
     * operation instead of a compact operation.
     *
     * @param file the file to evaluate; must not be null
     * @return {@code true} if the file size is greater than or equal to the
     *         server limit and the streaming operation should be used;
     *         {@code false} otherwise
     * @throws co.alvovio.ankasecure.sdk.exception.LocalFileException if the file size cannot be read
     */
    public boolean shouldUseStreaming(Path file) {
        // Measured first, so an unreadable file fails before any limit fetch reaches the server.
        long fileSize = LocalFiles.size(file);
        long maxPlaintextBytes = discoveryClient.getMaxPlaintextBytes();
        // Inclusive boundary: with the default limit, a file of exactly 4,000,000 bytes goes to
        // streaming.
        return fileSize >= maxPlaintextBytes;
    }

    /**
     * Formats a byte count as a human-readable string (e.g. "3.8 MB",
     * "4.20 GB").
     *
     * @param bytes the byte count
     * @return formatted string with unit suffix
     */
    public static String formatFileSize(long bytes) {
        // Units are 1024-based even though the default limit is decimal, so 4,000,000 bytes prints
        // as "3.8 MB". The decimal separator follows the default locale. 1024 * 1024 * 1024 is
        // 1,073,741,824, which fits in an int, so the comparisons below do not overflow.
        if (bytes < 1024) {
            return bytes + " bytes";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }
}
