package co.alvovio.ankasecure.sdk.model;

/**
 * Result of a PQC key exchange handshake: the AES session key and the session ID.
 * <p>
 * SECURITY: the {@code aesKey} byte array is sensitive. Zero it after use
 * via {@code Arrays.fill(result.getAesKey(), (byte) 0x00)}.
 */
public final class PqcHandshakeResult {

    private final byte[] aesKey;
    private final String sessionId;

    /**
     * Constructs a {@code PqcHandshakeResult}.
     *
     * @param aesKey    AES session key
     * @param sessionId session ID
     */
    public PqcHandshakeResult(byte[] aesKey, String sessionId) {
        // The caller's array is kept without a copy. Zeroing it from either side wipes the key
        // held here.
        this.aesKey = aesKey;
        this.sessionId = sessionId;
    }

    /**
     * Returns the AES session key.
     * <p>
     * SECURITY: zero this array after use.
     *
     * @return raw AES key bytes
     */
    public byte[] getAesKey() {
        // Returns the stored array itself, so Arrays.fill on it clears this object's key, and
        // later calls return zeros.
        return aesKey;
    }

    /**
     * Returns the session ID.
     *
     * @return session ID string
     */
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        // The key bytes are never printed; only the session ID appears.
        return "PqcHandshakeResult(sessionId=" + sessionId + ", aesKey=***hidden***)";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PqcHandshakeResult)) return false;
        PqcHandshakeResult that = (PqcHandshakeResult) o;
        // Equality uses sessionId alone. Two results with different keys but the same session ID
        // compare equal.
        return sessionId.equals(that.sessionId);
    }

    @Override
    public int hashCode() {
        return sessionId.hashCode();
    }
}
