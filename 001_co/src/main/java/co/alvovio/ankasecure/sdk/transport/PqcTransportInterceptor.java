package co.alvovio.ankasecure.sdk.transport;

import co.alvovio.ankasecure.sdk.security.Zeroization;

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

import unnamed.ApiException;

/**
 * OkHttp interceptor that encrypts request payloads and decrypts response payloads
 * with the AES session key negotiated by an ML-KEM handshake.
 *
 * <p><b>Duplex request bodies:</b> A duplex {@code RequestBody}
 * ({@link RequestBody#isDuplex()} = {@code true}) cannot be materialised by
 * {@code writeTo} — any attempt to flush it early truncates the request — so such requests are
 * forwarded <em>unmodified</em> and are protected by TLS alone. When the transport is enabled,
 * a one-time WARN is logged the first time such a request is observed outside the
 * {@code /api/v3/crypto/stream/*} and {@code /api/v3/interoperability/*} paths.</p>
 *
 * <p><b>Response decoding:</b> The encrypted response body is decrypted and returned
 * as a JSON body.</p>
 */
public final class PqcTransportInterceptor implements Interceptor {

    private static final MediaType binaryMediaType = MediaType.get("application/octet-stream");
    private static final MediaType jsonMediaType   = MediaType.get("application/json; charset=utf-8");
    private static final Logger logger = LoggerFactory.getLogger("co.alvovio.cli.dev");

    public static final String HEADER_TRANSPORT = "X-PQC-Transport";
    public static final String HEADER_SESSION   = "X-PQC-Session";
    public static final String HEADER_KEM       = "X-PQC-KEM";

    private final PqcTransportConfig config;
    private final PqcSessionManager sessionManager;

    /** Ensures the streaming-PQC warning is emitted at most once per JVM so it cannot flood logs. */
    private static final AtomicBoolean duplexWarningEmitted = new AtomicBoolean();

    public PqcTransportInterceptor(PqcTransportConfig config, PqcSessionManager sessionManager) {
        this.config = config;
        this.sessionManager = sessionManager;
    }

    @NotNull
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        String path = original.url().encodedPath();
        RequestBody originalBody = original.body();

        // Duplex bodies cannot be materialised without truncating the request,
        // so they are forwarded as-is and protected by TLS.
        if (config.isEnabled()
                && originalBody != null
                && originalBody.isDuplex()
                && !path.startsWith("/api/v3/crypto/stream/")
                && !path.startsWith("/api/v3/interoperability/")
                && duplexWarningEmitted.compareAndSet(false, true)) {
            // compareAndSet is the last condition, so the flag is used up only by a duplex request
            // outside the excluded paths. Later such requests skip the warning but are still
            // forwarded unwrapped by the check below.
            logger.warn("PQC transport is enabled but streaming request bodies cannot be ML-KEM-wrapped: a duplex body "
                    + "cannot be materialised without truncating the request. These requests are protected by TLS only. "
                    + "This warning is emitted once per process.");
        }

        // These requests pass through unchanged in both directions: the handshake call, the stream
        // and interoperability paths, bodyless requests and duplex bodies. Their responses are not
        // decrypted either.
        if (!config.isEnabled()
                || path.equals(config.getHandshakeEndpoint())
                || path.startsWith("/api/v3/crypto/stream/")
                || path.startsWith("/api/v3/interoperability/")
                || originalBody == null
                || originalBody.isDuplex()) {
            return chain.proceed(original);
        }

        logger.info(">>> PQC Transport Interceptor invoked for URL: {}", original.url());
        logger.debug("Interceptor’s sessionManager = {}", System.identityHashCode(sessionManager));

        PqcTransportSession session;
        try {
            // This may block while another thread completes a handshake. ApiException is wrapped
            // because intercept may only throw IOException.
            session = sessionManager.getSession();
        } catch (ApiException e) {
            throw new IOException("Failed to establish PQC transport session", e);
        }

        Buffer originalBuffer = new Buffer();
        // The whole request body is buffered in memory. originalBody is the same body, and it is
        // known to be non-null here.
        original.body().writeTo(originalBuffer);
        byte[] plaintextBytes = originalBuffer.readByteArray();
        byte[] encryptedPayload = null;
        byte[] rawResponse = null;

        try {
            // The key bytes are copied into a SecretBuffer for each use and released when the
            // block ends. If the session was closed meanwhile, getAesKey's IllegalStateException
            // is caught here and surfaces as an IOException.
            try (var aesKey = new co.alvovio.ankasecure.sdk.security.SecretBuffer(session.getAesKey().getEncoded())) {
                encryptedPayload = co.alvovio.ankasecure.sdk.util.PqcClientCryptoUtil.encryptDataRaw(
                        aesKey, plaintextBytes);
            } catch (Exception e) {
                throw new IOException("Failed to encrypt request payload", e);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(">>> Encrypted payload: length={} bytes (request)", encryptedPayload.length);
            }

            // header() replaces any existing value. The HTTP method is kept and the body is
            // swapped for the octet-stream ciphertext.
            Request wrapped = original.newBuilder()
                    .header(HEADER_TRANSPORT, "true")
                    .header(HEADER_SESSION, session.getSessionId())
                    .method(original.method(), RequestBody.create(encryptedPayload, binaryMediaType))
                    .build();

            Response wrappedResponse = chain.proceed(wrapped);
            // bytes() reads the body fully and closes it. A missing body becomes an empty array,
            // which is still passed to decryption.
            rawResponse = wrappedResponse.body() != null ? wrappedResponse.body().bytes() : new byte[0];

            byte[] decrypted;
            try (var aesKey = new co.alvovio.ankasecure.sdk.security.SecretBuffer(session.getAesKey().getEncoded())) {
                // Every response is decrypted, whatever its status. A body that fails decryption
                // ends the call with an IOException.
                decrypted = co.alvovio.ankasecure.sdk.util.PqcClientCryptoUtil.decryptDataRaw(
                        aesKey, rawResponse);
            } catch (Exception e) {
                throw new IOException("Failed to decrypt response payload", e);
            }

            // Content-Length is removed because the plaintext length differs from the ciphertext
            // length. The new body carries its own length.
            return wrappedResponse.newBuilder()
                    .removeHeader(HEADER_TRANSPORT)
                    .removeHeader(HEADER_SESSION)
                    .header("Content-Type", jsonMediaType.toString())
                    .removeHeader("Content-Length")
                    .body(ResponseBody.create(decrypted, jsonMediaType))
                    .build();

        } finally {
            // This runs on every path, including failures, and wipes the plaintext and ciphertext
            // copies. decrypted is not wiped because it becomes the response body.
            Zeroization.zeroize(plaintextBytes);
            originalBuffer.clear();
            if (rawResponse != null && rawResponse.length > 0) {
                Zeroization.zeroize(rawResponse);
            }
            if (encryptedPayload != null && encryptedPayload.length > 0) {
                Zeroization.zeroize(encryptedPayload);
            }
        }
    }
}
