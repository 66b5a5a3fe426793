package co.alvovio.ankasecure.sdk.security;

import java.util.Objects;

/**
 * Try-with-resources friendly char-array wrapper for secret characters
 * (passwords, tokens, certificate passphrases).
 *
 * <p><strong>Immutability vs Zeroization:</strong> While exposing mutable types
 * (e.g., {@code byte[]}) externally is discouraged, short-lived compensating controls
 * like {@linkplain SecretBuffer} and this class intentionally permit mutation to achieve
 * secret hygiene (zeroization on close). This is not shared mutable state in the typical sense;
 * encapsulation confines mutations to a lifecycle context (open -> close).
 */
public final class SecretChars implements AutoCloseable {
    private char[] chars;
    private boolean closed;

    public SecretChars(final char[] owned) {
        // The caller's array is kept as is. Closing overwrites it in place.
        this.chars = Objects.requireNonNull(owned, "owned");
    }

    /** Returns the underlying characters. DO NOT retain; do not stash in fields. */
    public char[] chars() {
        if (closed) {
            throw new IllegalStateException("SecretChars is closed");
        }
        // Returns the internal array itself. Any mutation affects the secret.
        return chars;
    }

    /**
     * Throws once closed instead of reporting 0, so an empty secret and a closed one stay
     * distinct.
     */
    public int length() {
        if (closed) {
            throw new IllegalStateException("SecretChars is closed");
        }
        return chars.length;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Idempotent. The first close overwrites the chars, drops the reference and marks the
        // wrapper closed.
        if (!closed) {
            Zeroization.zeroize(chars);
            chars = null;
            closed = true;
        }
    }
}
