/*
 * Does for char arrays what SecretBuffer does for bytes, closing once in try-with-resources.
 * Zeroization fills the chars with spaces on close, and later chars() or length() calls throw.
 */
package co.alvovio.ankasecure.keymanagement.security;

import java.util.Objects;

public final class SecretChars implements AutoCloseable {

  private char[] buf;
  private boolean closed;

  public SecretChars(final char[] owned) {
    this.buf = Objects.requireNonNull(owned, "owned");
  }

  public char[] chars() {
    if (this.closed) {
      throw new IllegalStateException("SecretChars is closed");
    }
    return this.buf;
  }

  public int length() {
    if (this.closed) {
      throw new IllegalStateException("SecretChars is closed");
    }
    return this.buf.length;
  }

  public boolean isClosed() {
    return this.closed;
  }

  @Override
  public void close() {
    if (!this.closed) {
      Zeroization.zeroize(this.buf);
      this.buf = null;
      this.closed = true;
    }
  }
}
