/*
 * Overwrites secret arrays in place and destroys Destroyable objects, ignoring null.
 */
package co.alvovio.ankasecure.keymanagement.security;

import java.util.Arrays;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

public final class Zeroization {

  private Zeroization() {
  }

  public static void zeroize(final byte[] buf) {
    if (buf != null) {
      Arrays.fill(buf, (byte) 0);
    }
  }

  public static void zeroize(final char[] buf) {
    if (buf != null) {
      // Char arrays are filled with spaces rather than '\0'.
      Arrays.fill(buf, ' ');
    }
  }

  /**
   * Calls destroy() only on a Destroyable that is not yet destroyed. Destroy failures and runtime
   * exceptions are swallowed, so the call never throws.
   */
  public static void destroyIfPossible(final Object obj) {
    if (obj instanceof Destroyable d && !d.isDestroyed()) {
      try {
        d.destroy();
      } catch (DestroyFailedException | RuntimeException ignored) {
      }
    }
  }
}
