package co.alvovio.ankasecure.sdk.internal.util;

import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * Internal timing metrics utility for tracking operation elapsed time.
 * <p>Provides per-operation wall-clock timing with throughput calculation
 * (MB/s) for file operations. Output is logged at INFO level on the logger
 * supplied to {@link #start(String, Logger, boolean)}.
 */
public final class TimingMetrics {

    private TimingMetrics() {
    }

    /**
     * Starts timing for the named operation if the enabled flag is true.
     * <p>The caller must call {@link Timer#stop()} or
     * {@link Timer#stopWithThroughput(Path)} after the operation
     * completes, typically inside a {@code finally} block.
     *
     * @param operationName the human-readable operation name for log output
     * @param logger        the target logger; must not be null
     * @param enabled       when false, no timing occurs and {@code null} is
     *                      returned
     * @return a Timer instance to be stopped after the operation completes,
     *         or {@code null} when disabled
     */
    public static Timer start(String operationName, Logger logger, boolean enabled) {
        // Callers must check for null before stopping, since a disabled start yields no timer.
        if (!enabled) {
            return null;
        }
        return new Timer(operationName, logger);
    }

    /**
     * Internal timer that tracks wall-clock elapsed time in nanoseconds.
     */
    public static final class Timer {
        private final String operationName;
        private final Logger logger;
        private final long startNanos;

        Timer(String operationName, Logger logger) {
            this.operationName = operationName;
            this.logger = logger;
            // nanoTime is monotonic, so wall-clock adjustments do not distort the elapsed time. It
            // is meaningful only as a difference.
            this.startNanos = System.nanoTime();
        }

        /**
         * Stops timing and logs elapsed time.
         */
        public void stop() {
            long elapsed = System.nanoTime() - startNanos;
            double totalSeconds = elapsed / 1_000_000_000.0;
            long seconds = (long) totalSeconds;
            // Truncated, not rounded, to hundredths. Example: 1.057 s logs as "1.05", and %02d
            // keeps it from printing as "1.5".
            int centis = (int) ((totalSeconds % 1.0) * 100);
            logger.info("Operation '{}' completed in {}.{} seconds",
                    operationName, seconds, String.format("%02d", centis));
        }

        /**
         * Stops timing, computes MB/s throughput for the given output file,
         * and logs elapsed time with throughput.
         *
         * @param outputPath the path of the file written during the operation
         *                   (used for size-based throughput calculation)
         */
        public void stopWithThroughput(Path outputPath) {
            long elapsed = System.nanoTime() - startNanos;
            double totalSeconds = elapsed / 1_000_000_000.0;

            // Elapsed time was taken above, but stop() measures again, so the logged time here is
            // slightly later.
            if (outputPath == null || !outputPath.toFile().exists()) {
                // Skip throughput if path unavailable
                stop();
                return;
            }

            long sizeBytes = outputPath.toFile().length();
            // Uses 1024*1024 bytes per MB. Example: 10,485,760 bytes in 2.0 s gives 5.00 MB/s.
            double throughputMbs = (sizeBytes / (1024.0 * 1024.0)) / totalSeconds;

            long seconds = (long) totalSeconds;
            int centis = (int) ((totalSeconds % 1.0) * 100);
            logger.info("Operation '{}' completed in {}.{} seconds (throughput: {} MB/s)",
                    operationName, seconds, String.format("%02d", centis),
                    String.format("%.2f", throughputMbs));
        }
    }
}
