package co.alvovio.ankasecure.sdk.transport;

import co.alvovio.ankasecure.sdk.security.SecretBuffer;
import co.alvovio.ankasecure.sdk.security.Zeroization;
import co.alvovio.ankasecure.sdk.util.PqcClientCryptoUtil;
import unnamed.ApiException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OkHttp interceptor that, if PQC transport is enabled, encrypts the request body and
 * decrypts the response body. Binary content is passed through as‐is (no Base64).
 */
public final class PqcTransportInterceptor implements Interceptor {

    private static final MediaType MEDIA_BINARY = MediaType.get("application/octet-stream");
    private static final MediaType MEDIA_JSON   = MediaType.get("application/json; charset=utf-8");
    /** Dev/diagnostic logger. */
    private static final Logger devLogger =
            LoggerFactory.getLogger("co.alvovio.cli.dev");

    public static final String HEADER_TRANSPORT = "X-PQC-Transport";
    public static final String HEADER_SESSION   = "X-PQC-Session";
    public static final String HEADER_KEM   = "X-PQC-KEM";

    private final PqcTransportConfig config;
    private final PqcSessionManager sessionManager;
    /**
     * One-shot latch: the duplex-body downgrade (streaming request bodies go over TLS
     * only, never ML-KEM-wrapped) is warned once per process rather than per request.
     */
    private static final AtomicBoolean PQC_DUPLEX_DOWNGRADE_WARNED = new AtomicBoolean();

    public PqcTransportInterceptor(PqcTransportConfig config,
                                   PqcSessionManager sessionManager) {
        this.config = config;
        this.sessionManager = sessionManager;
    }

    @Override
    @NotNull
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        // Eligibility is decided on the encoded path, so the exempt prefixes must match the path
        // as sent.
        String path = original.url().encodedPath();

        // A request is PQC-eligible when the transport is enabled and the path is
        // neither the handshake endpoint nor one of the exempt streaming paths.
        boolean pqcEligible = config.isEnabled()
            && !path.equals(config.getHandshakeEndpoint())
            && !path.startsWith("/api/v3/crypto/stream/")
            && !path.startsWith("/api/v3/interoperability/");

        // A duplex (streaming) body cannot be materialised into a byte[] without
        // truncating the request, so it passes through protected by TLS only. When PQC
        // transport is enabled this downgrade is warned about once per process.
        // isDuplex does not consume the body.
        RequestBody peekBody = original.body();
        // compareAndSet comes last, so the latch is spent only on a matching request, and
        // concurrent threads still produce a single warning.
        if (config.isEnabled()
                && peekBody != null
                && peekBody.isDuplex()
                && !path.startsWith("/api/v3/crypto/stream/")
                && !path.startsWith("/api/v3/interoperability/")
                && PQC_DUPLEX_DOWNGRADE_WARNED.compareAndSet(false, true)) {
            devLogger.warn("PQC transport is enabled but streaming request bodies cannot be "
                    + "ML-KEM-wrapped: a duplex body cannot be materialised without "
                    + "truncating the request. These requests are protected by TLS only. "
                    + "This warning is emitted once per process.");
        }

        // Disabled transport, the handshake endpoint and exempt paths pass through
        if (!pqcEligible) {

            return chain.proceed(original);
        }

        RequestBody originalBody = original.body();

        // Requests without a body or with a duplex body pass through unencrypted
        if (originalBody == null || originalBody.isDuplex()) {
            // Both exits forward the original request with no PQC headers; the session is never
            // fetched, so no handshake happens for them.
            return chain.proceed(original);
        }

        devLogger.info(">>> PQC Transport Interceptor invoked for URL: {}", original.url());
        devLogger.debug("Interceptor’s sessionManager = {}",
                System.identityHashCode(sessionManager));

        // Retrieve (or lazily create) the PQC session
        PqcTransportSession session;
        // intercept may throw only IOException, so handshake failures are wrapped; the request is
        // then never sent.
        try {
            session = sessionManager.getSession();
        } catch (ApiException e) {
            throw new IOException("Failed to establish PQC transport session", e);
        }


        Buffer buf = new Buffer();
        // Read the raw plaintext bytes out of the request body:
        original.body().writeTo(buf);
        // The whole plaintext body is held in memory; readByteArray drains the buffer.
        byte[] plain = buf.readByteArray();

        // Encrypt the raw payload into a new byte[] (never Base64‐encoded):
        byte[] encrypted = null;
        // Declared outside the try so finally can wipe whatever was produced before a failure.
        byte[] cipherResp = null;
        byte[] decrypted = null;
        try {
            // Each SecretBuffer wraps its own copy from getEncoded rather than the session key's
            // internal array.
            try (SecretBuffer keyBuf = new SecretBuffer(session.getAesKey().getEncoded())) {
                byte[] raw = plain;
                encrypted = PqcClientCryptoUtil.encryptDataRaw(keyBuf, raw);
            } catch (Exception e) {
                throw new IOException("Failed to encrypt request payload", e);
            }
            if (devLogger.isDebugEnabled()) {
                devLogger.debug(">>> Encrypted payload: length={} bytes (request)", encrypted.length);
            }

            // Build a new request with encrypted binary body
            Request encryptedReq = original.newBuilder()
                    .header(HEADER_TRANSPORT, "true")
                    .header(HEADER_SESSION, session.getSessionId())
                    .method(original.method(), RequestBody.create(encrypted, MEDIA_BINARY))
                    .build();

            // Proceed with the encrypted request
            Response resp = chain.proceed(encryptedReq);

            // Read encrypted response bytes (binary, no Base64)
            cipherResp = resp.body() != null ? resp.body().bytes() : new byte[0];

            // Decrypt using a fresh SecretBuffer
            try (SecretBuffer keyBuf = new SecretBuffer(session.getAesKey().getEncoded())) {
                // Every response is decrypted regardless of status, and a missing body is passed
                // as zero bytes; any failure becomes an IOException.
                decrypted = PqcClientCryptoUtil.decryptDataRaw(keyBuf, cipherResp);
            } catch (Exception e) {
                throw new IOException("Failed to decrypt response payload", e);
            }

            // Return a new Response with decrypted JSON
            return resp.newBuilder()
                    .removeHeader(HEADER_TRANSPORT)
                    .removeHeader(HEADER_SESSION)
                    .header("Content-Type", MEDIA_JSON.toString())
                    .removeHeader("Content-Length")
                    .body(ResponseBody.create(decrypted, MEDIA_JSON))
                    .build();
        } finally {
            // Wipe each array when we are done
            Zeroization.zeroize(plain);
            buf.clear();
            // Empty arrays hold nothing to wipe, hence the length checks; null means the step that
            // fills it threw first.
            if (cipherResp != null && cipherResp.length > 0) Zeroization.zeroize(cipherResp);
            if (encrypted != null && encrypted.length > 0) Zeroization.zeroize(encrypted);
            // Skip zeroing 'decrypted' because the response body uses it.
        }
    }
}
