/*
 * Wraps a byte array it takes over as a closable secret, so it fits try-with-resources. bytes()
 * returns that same array until close() zeroes it and drops the reference; later bytes() or
 * length() calls throw, and a second close() is a no-op.
 */
package co.alvovio.ankasecure.keymanagement.security;

import java.util.Objects;

public final class SecretBuffer implements AutoCloseable {

  private byte[] buf;
  private boolean closed;

  public SecretBuffer(final byte[] owned) {
    this.buf = Objects.requireNonNull(owned, "owned");
  }

  public byte[] bytes() {
    if (this.closed) {
      throw new IllegalStateException("SecretBuffer is closed");
    }
    return this.buf;
  }

  public int length() {
    if (this.closed) {
      throw new IllegalStateException("SecretBuffer is closed");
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
