package co.alvovio.ankasecure.sdk.internal;

/**
 * Run-time precondition of the SDK, checked once when {@code AnkaSecureSdk} is loaded.
 */
public final class RuntimeGuard {

    /** The SDK is built for Java 21 (switch patterns, sealed types). */
    private static final int MIN_FEATURE_VERSION = 21;

    private RuntimeGuard() {
    }

    /**
     * Fails when the running Java is older than the SDK needs.
     *
     * @throws IllegalStateException on an unsupported runtime
     */
    public static void ensure() {
        int feature = Runtime.version().feature();
        if (feature < MIN_FEATURE_VERSION) {
            throw new IllegalStateException("The AnkaSecure SDK needs Java " + MIN_FEATURE_VERSION
                    + " or newer; this runtime is Java " + feature);
        }
    }
}
