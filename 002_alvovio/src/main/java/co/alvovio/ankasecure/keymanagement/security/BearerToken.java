/*
 * Holds a bearer token in a char array it takes over and returns that same array from chars()
 * until clear() overwrites it through Zeroization. After that, chars() throws, and repeated
 * clear() calls do nothing.
 */
package co.alvovio.ankasecure.keymanagement.security;

import java.util.Objects;

public final class BearerToken {

  private final char[] token;
  private boolean cleared;

  public BearerToken(final char[] owned) {
    this.token = Objects.requireNonNull(owned, "owned");
  }

  public char[] chars() {
    if (this.cleared) {
      throw new IllegalStateException("BearerToken is cleared");
    }
    return this.token;
  }

  public void clear() {
    if (!this.cleared) {
      Zeroization.zeroize(this.token);
      this.cleared = true;
    }
  }

  public boolean isCleared() {
    return this.cleared;
  }

  @Override
  public String toString() {
    // Cleared tokens and tokens under 10 chars print only the marker, while a 40-char token shows
    // its first 6 chars and then the marker.
    if (this.cleared || this.token.length < 10) {
      return "[REDACTED]";
    }
    return new String(this.token, 0, 6) + "…[REDACTED]";
  }
}
