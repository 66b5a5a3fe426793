package co.alvovio.ankasecure.sdk.security;

import java.util.Objects;

/**
 * Holds a bearer token as a char array that can be wiped with clear(). The array is stored without
 * copying.
 */
public final class BearerToken {
    private final char[] token;
    private boolean cleared;

    /**
     * The caller's array becomes the token itself, so clear() also wipes the caller's copy.
     */
    public BearerToken(final char[] owned) {
        this.token = Objects.requireNonNull(owned, "owned");
    }
    
    /**
     * Returns the token characters.
     * 
     * <strong>Warning:</strong> Only use immediately when passing to a function.
     * Do not store the returned array.
     */
    public char[] chars() {
        if (cleared) {
            throw new IllegalStateException("BearerToken is cleared");
        }
        // Returns the internal array, not a copy. Writes to it change the token.
        return this.token;
    }
    
    /**
     * Zeroizes the token characters.
     * After calling this, {@link #chars()} will throw IllegalStateException.
     */
    public void clear() {
        // Idempotent: a second clear() does nothing.
        if (!cleared) {
            Zeroization.zeroize(this.token);
            cleared = true;
        }
    }

    public boolean isCleared() {
        return cleared;
    }
    
    @Override
    public String toString() {
        // Tokens shorter than 10 chars are fully redacted, so a shown prefix always leaves at
        // least 4 chars hidden. For example, a 12-char token prints its first 6 chars, then
        // "…[REDACTED]".
        if (cleared || token.length < 10) {
            return "[REDACTED]";
        }
        return new String(token, 0, 6) + "\u2026" + "[REDACTED]";
    }
}
