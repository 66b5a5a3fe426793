package co.alvovio.ankasecure.sdk.transport;

import co.alvovio.ankasecure.sdk.security.Zeroization;

import java.time.Instant;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.spec.SecretKeySpec;

import unnamed.ApiException;
import unnamed.PqcHandshakeResponse;
import unnamed.AnkaSecureOpenApiClient;

/**
 * Manages asymmetric ML-KEM handshakes and session key recycling for
 * PQC transport.
 */
public final class PqcSessionManager {

    private final AnkaSecureOpenApiClient handshakeClient;
    private final PqcTransportConfig config;
    private final ReentrantLock lock = new ReentrantLock();
    private PqcTransportSession session;
    private final String kemAlgorithm;

    public PqcSessionManager(AnkaSecureOpenApiClient handshakeClient,
                      PqcTransportConfig config,
                      String kemAlgorithm) {
        this.handshakeClient = handshakeClient;
        this.config = config;
        this.kemAlgorithm = kemAlgorithm;
    }

    /**
     * Returns an active PQC session, performing a handshake if necessary.
     *
     * @return active transport session
     * @throws ApiException if the handshake fails
     */
    public PqcTransportSession getSession() throws ApiException {
        // The lock makes the expiry check and the handshake one step, so concurrent callers wait
        // and then share a single session instead of each running its own handshake.
        lock.lock();
        try {
            if (session != null) {
                // A session is reused until createdAt plus the TTL. With the default 600 s, a
                // session created at t is returned until t+600 s, and the first call after that
                // renegotiates.
                Instant expiry = session.getCreatedAt().plus(config.getSessionTtl());
                if (Instant.now().isBefore(expiry)) {
                    return session;
                }
            }

            // A fresh key pair is made for every handshake. Its private key is destroyed in the
            // finally block below once the handshake and decapsulation end, whether or not they succeed.
            var keyPair = co.alvovio.ankasecure.sdk.util.PqcClientCryptoUtil.generateKeyPair(kemAlgorithm);
            PqcHandshakeResponse response;
            SecretKeySpec newKey;
            try {
                String publicKeyBase64 = keyPair.publicKeyBase64();
                response = handshakeClient.initializePqcHandshake2(publicKeyBase64, kemAlgorithm);

                byte[] ciphertext = java.util.Base64.getDecoder().decode(response.getCiphertextBase64());
                byte[] sharedSecret = co.alvovio.ankasecure.sdk.util.PqcClientCryptoUtil.decapsulateKem(keyPair.privateKey(), kemAlgorithm, ciphertext);
                try {
                    // Copy into SecretKeySpec then zeroize the raw material. SecretKeySpec
                    // copies the key bytes into its own fixed-size buffer, so zeroizing
                    // sharedSecret afterwards has no effect on the SecretKeySpec internals.
                    newKey = new SecretKeySpec(sharedSecret, "AES");
                } finally {
                    Zeroization.zeroize(sharedSecret);    // raw ML-KEM output — must not survive in heap
                    Zeroization.zeroize(ciphertext);      // handshake ciphertext — wipe from on-heap buffer
                }
            } finally {
                Zeroization.destroyIfPossible(keyPair.privateKey());  // KEM private key no longer needed
            }
            // The old session is closed only after the new key exists. If the handshake or
            // decapsulation throws, the expired session stays in the field and the next call tries
            // again.
            if (session != null) {
                session.close();
            }
            session = new PqcTransportSession(response.getSessionId(), newKey, Instant.now());
            return session;
        } finally {
            lock.unlock();
        }
    }

    /** Invalidates the current session. */
    public void invalidateSession() {
        lock.lock();
        try {
            // Closing destroys the key before the reference is dropped. The next getSession always
            // performs a new handshake.
            if (session != null) {
                session.close();
            }
            session = null;
        } finally {
            lock.unlock();
        }
    }
}
