/*
 * Holds one negotiated session's identifier, AES key and creation time. PqcSessionManager adds the
 * TTL to the creation time to decide on reuse, and it closes a replaced or invalidated session,
 * which destroys its key.
 */
package co.alvovio.ankasecure.sdk.transport;

import co.alvovio.ankasecure.sdk.security.Zeroization;

import java.time.Instant;

import javax.crypto.SecretKey;

/**
 * Represents an ML-KEM negotiated transport session with associated symmetric key.
 */
public final class PqcTransportSession implements AutoCloseable {

    private final String sessionId;
    private final SecretKey aesKey;
    private final Instant createdAt;
    /**
     * Volatile so that getAesKey sees a close made on another thread without taking a lock.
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
        // Repeat calls do nothing. The id and creation time stay readable after close; only the
        // key is refused.
        if (!closed) {
            Zeroization.destroyIfPossible(aesKey);
            closed = true;
        }
    }
}
