package co.alvovio.ankasecure.sdk.transport;

import co.alvovio.ankasecure.sdk.security.Zeroization;

import java.time.Instant;

import javax.crypto.SecretKey;

/**
 * Represents a single PQC transport session. All sensitive material is held in memory.
 * Call {@link #close()} (or rely on AutoCloseable) to destroy the session key.
 */
public final class PqcTransportSession implements AutoCloseable {

    private final String sessionId;
    private final SecretKey aesKey;
    private final Instant createdAt;
    /**
     * volatile so a close on one thread is seen by getAesKey on others.
     */
    private volatile boolean closed;

    PqcTransportSession(String sessionId, SecretKey aesKey, Instant createdAt) {
        this.sessionId = sessionId;
        this.aesKey = aesKey;
        this.createdAt = createdAt;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SecretKey getAesKey() {
        if (closed) {
            throw new IllegalStateException("PqcTransportSession is closed");
        }
        return aesKey;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Idempotent: the key is destroyed once and later calls do nothing. The ID and creation
        // time stay readable after close.
        if (!closed) {
            Zeroization.destroyIfPossible(aesKey);
            closed = true;
        }
    }
}
