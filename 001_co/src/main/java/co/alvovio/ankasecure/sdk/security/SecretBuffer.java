package co.alvovio.ankasecure.sdk.security;

import java.util.Objects;

/**
 * Try-with-resources friendly byte-array wrapper for short-lived secrets.
 *
 * <p>Not a substitute for keystores/HSMs; use only for ephemeral parsing and conversion.</p>
 */
public final class SecretBuffer implements AutoCloseable {
    private byte[] data;
    private boolean closed;

    public SecretBuffer(final byte[] owned) {
        // The array is stored without copying, so close() zeroes the caller's array too.
        this.data = Objects.requireNonNull(owned, "owned");
    }

    /** Returns the underlying bytes. DO NOT retain; do not stash in fields. */
    public byte[] bytes() {
        if (closed) {
            throw new IllegalStateException("SecretBuffer is closed");
        }
        // Returns the internal array, not a copy.
        return data;
    }

    public int length() {
        if (closed) {
            throw new IllegalStateException("SecretBuffer is closed");
        }
        return data.length;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Idempotent. After the first close, data is null and bytes() and length() throw.
        if (!closed) {
            Zeroization.zeroize(data);
            data = null;
            closed = true;
        }
    }
}
