/*
 * Holds one PQC transport session and replaces it through a fresh KEM handshake once its TTL has
 * passed. getSession and invalidateSession share currentSession under one lock, so concurrent
 * callers wait for a single handshake and never see a half-built session. A handshake generates a
 * client key pair and sends the public key. It then decapsulates the returned ciphertext into AES
 * key bytes and destroys the private key and intermediate arrays before the new session is stored.
 */
package co.alvovio.ankasecure.sdk.transport;

import unnamed.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.security.Zeroization;
import co.alvovio.ankasecure.sdk.util.PqcClientCryptoUtil;
import unnamed.ApiException;
import unnamed.PqcHandshakeResponse;

import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manages lifecycle of PQC transport session with thread-safety.
 */
public final class PqcSessionManager {

    private final AnkaSecureOpenApiClient client;
    private final PqcTransportConfig config;
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Read and replaced only while lock is held.
     */
    private PqcTransportSession currentSession;

    private final String kemAlgorithm;

    public PqcSessionManager(AnkaSecureOpenApiClient client, PqcTransportConfig config) {
        this.client = client;
        this.config = config;
        this.kemAlgorithm = config.getKemAlgorithm();
    }

    public PqcTransportSession getSession() throws ApiException {
        lock.lock();
        try {
            // If we have a session that hasn't expired, return it
            if (currentSession != null) {
                // Example: with the default TTL of 600 seconds, a session created at time t is
                // reused until just before t+600s. At that instant isBefore is false, so a new
                // handshake runs.
                Instant expiry = currentSession.getCreatedAt().plus(config.getSessionTtl());
                if (Instant.now().isBefore(expiry)) {
                    return currentSession;
                }
            }

            // Otherwise, perform handshake
            PqcClientCryptoUtil.GeneratedKeyPair pair = PqcClientCryptoUtil.generateKeyPair(kemAlgorithm);
            String pubKeyB64 = pair.publicKeyBase64();

            PqcHandshakeResponse resp;
            byte[] ciphertext;
            byte[] aesKeyBytes;
            // The private key is destroyed once the handshake and decapsulation end, whether or
            // not they succeed.
            try {
                // The network handshake runs while the lock is held, so other callers block until
                // it completes or fails.
                resp = client.performHandshake(pubKeyB64, kemAlgorithm);
                ciphertext = Base64.getDecoder().decode(resp.getCiphertextBase64());
                aesKeyBytes = PqcClientCryptoUtil.decapsulateKem(pair.privateKey(), kemAlgorithm, ciphertext);
            } finally {
                Zeroization.destroyIfPossible(pair.privateKey());
            }
            SecretKey aesKey;
            try {
                // SecretKeySpec copies the array, so wiping aesKeyBytes below leaves the session
                // key intact.
                aesKey = new SecretKeySpec(aesKeyBytes, "AES"); // Use raw bytes
            } finally {
                Zeroization.zeroize(aesKeyBytes);
                Zeroization.zeroize(ciphertext);
            }

            // Close old session if it exists
            if (currentSession != null) {
                currentSession.close();
            }

            currentSession = new PqcTransportSession(resp.getSessionId(), aesKey, Instant.now());
            return currentSession;
        } finally {
            lock.unlock();
        }
    }

    /**
     * After this, the next getSession call always performs a handshake.
     */
    public void invalidateSession() {
        lock.lock();
        try {
            if (currentSession != null) {
                currentSession.close();
            }
            currentSession = null;
        } finally {
            lock.unlock();
        }
    }
}
