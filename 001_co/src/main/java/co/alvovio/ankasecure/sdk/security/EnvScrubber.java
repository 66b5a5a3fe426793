package co.alvovio.ankasecure.sdk.security;

import java.lang.reflect.Field;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Utility to unset sensitive environment variables from the JVM's environment map.</p>
 * <p>Uses reflective access to {@code java.lang.ProcessEnvironment} internals; on Java 17+ this requires:</p>
 * <pre>
 *   --add-opens java.base/java.lang=ALL-UNNAMED
 * </pre>
 * <p>If unsetting fails, a warning is logged and the call returns {@code false}.</p>
 */
public final class EnvScrubber {
    private static final Logger logger = LoggerFactory.getLogger(EnvScrubber.class);

    private EnvScrubber() {
    }

    /**
     * Attempts to remove the given environment variable from the underlying ProcessEnvironment maps.
     *
     * @param name the environment variable name to remove
     * @return true if the removal was performed, false otherwise
     */
    public static boolean tryUnset(final String name) {
        // A null name returns false without logging.
        if (name == null) {
            return false;
        }
        try {
            // ProcessEnvironment has two maps; attempt both.
            final Class<?> processEnvClass = Class.forName("java.lang.ProcessEnvironment");
            // A missing field, denied access or a failed cast lands in the outer catch and returns
            // false.
            final Field theEnv = processEnvClass.getDeclaredField("theEnvironment");
            theEnv.setAccessible(true);
            // This only edits the JVM's in-memory map. The operating system's process environment
            // is not changed.
            Map<?, ?> env = (Map<?, ?>) theEnv.get(null);
            if (env != null) {
                // Removing a name that is absent is not an error, so true means the maps were
                // reached, not that the variable existed.
                env.keySet().removeIf(k -> name.equals(String.valueOf(k)));
            }
            try {
                // If this field does not exist, the NoSuchFieldException is caught below and the
                // method still returns true.
                final Field theCiEnv = processEnvClass.getDeclaredField("theCaseInsensitiveEnvironment");
                theCiEnv.setAccessible(true);
                // An unchecked cast. A map of another type would only fail when it is used.
                final Map<String, String> ciEnv = (Map<String, String>) theCiEnv.get(null);
                if (ciEnv != null) {
                    ciEnv.remove(name);
                }
            } catch (final NoSuchFieldException ignored) {
                // Optional, not present on all platforms
            }
            return true;
        } catch (Exception e) {
            // The exception itself is not logged, only its message and class name.
            logger.warn(
                "EnvScrubber.tryUnset failed for variable '{}': {} ({}). Reflective access to java.lang.ProcessEnvironment was denied. "
                    + "On JDK 17+ this requires the JVM flag --add-opens=java.base/java.lang=ALL-UNNAMED. "
                    + "The variable remains in the JVM's environment map.",
                name,
                e.getMessage(),
                e.getClass().getSimpleName());
            return false;
        }
    }
}
