package co.alvovio.ankasecure.sdk.security;

import java.util.Arrays;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

/**
 * Utilities to overwrite secrets in memory (best-effort). This does not guarantee erasure
 * in the presence of GC/copying, but it reduces the lifetime of secret data.
 */
public final class Zeroization {
    private Zeroization() {
    }

    public static void zeroize(final byte[] buf) {
        if (buf != null) {
            // A null buffer is ignored.
            Arrays.fill(buf, (byte) 0);
        }
    }

    public static void zeroize(final char[] chars) {
        if (chars != null) {
            // Chars are overwritten with spaces, not '\0'.
            Arrays.fill(chars, ' ');
        }
    }

    public static void destroyIfPossible(final Object maybeDestroyable) {
        // Null and non-Destroyable objects are ignored. Already-destroyed objects are not
        // destroyed again.
        if (maybeDestroyable instanceof Destroyable dest && !dest.isDestroyed()) {
            try {
                // Any DestroyFailedException or RuntimeException is swallowed, so callers never
                // see a failure.
                dest.destroy();
            } catch (DestroyFailedException | RuntimeException ignored) {
                // best-effort; do not rethrow
            }
        }
    }
}
