// Stand-in for the platform server: PQC handshake (ML-KEM) and AES-GCM wrapping of wrapped requests' answers.
package standin;

import com.google.gson.JsonObject;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** {@code POST /api/pqc-handshake/init} and the {@code X-PQC-Transport} request/response wrapping. */
final class PqcTransport {

    private final Map<String, byte[]> sessions = new ConcurrentHashMap<>();

    /** Wraps a fresh 32-byte session key for the client's ML-KEM public key. */
    Http.Reply handshake(Http.Req req) {
        JsonObject body = req.json();
        String alg = Http.requireStr(body, "algorithm");
        byte[] spki = Http.b64(Http.requireStr(body, "clientPublicKeyBase64"), "clientPublicKeyBase64");
        try {
            PublicKey clientKey = KeyFactory.getInstance(alg, Algorithms.BCPQC).generatePublic(new X509EncodedKeySpec(spki));
            byte[] kekBytes = new byte[32];
            Jose.RANDOM.nextBytes(kekBytes);
            SecretKeySpec kek = new SecretKeySpec(kekBytes, "AES");
            Cipher kem = Cipher.getInstance(alg, Algorithms.BCPQC);
            kem.init(Cipher.WRAP_MODE, clientKey, Jose.RANDOM);
            byte[] kemCt = kem.wrap(kek);
            byte[] sessionKey = new byte[32];
            Jose.RANDOM.nextBytes(sessionKey);
            byte[] iv = new byte[12];
            Jose.RANDOM.nextBytes(iv);
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.ENCRYPT_MODE, kek, new GCMParameterSpec(128, iv));
            byte[] sealed = gcm.doFinal(sessionKey);
            ByteArrayOutputStream env = new ByteArrayOutputStream();
            env.writeBytes(ByteBuffer.allocate(2).putShort((short) kemCt.length).array());
            env.writeBytes(kemCt);
            env.write(iv.length);
            env.writeBytes(iv);
            env.writeBytes(sealed);
            String id = UUID.randomUUID().toString();
            sessions.put(id, sessionKey);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("sessionId", id);
            out.put("ciphertextBase64", Http.b64(env.toByteArray()));
            return Http.Reply.json(200, out);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw Http.badRequest("cannot use the client key with KEM '" + alg + "': " + e.getMessage());
        }
    }

    boolean isWrapped(Http.Req req) {
        return "true".equalsIgnoreCase(req.header("X-PQC-Transport"));
    }

    /** Unwraps the body, lets {@code next} answer, and wraps the answer with the same session key. */
    Http.Reply wrapped(Http.Req req, Function<Http.Req, Http.Reply> next) {
        String id = req.header("X-PQC-Session");
        byte[] key = id == null ? null : sessions.get(id);
        if (key == null) return new Http.Reply(401, null, new byte[0], new LinkedHashMap<>());
        Http.Reply inner;
        try {
            inner = next.apply(req.withBody(crypt(Cipher.DECRYPT_MODE, key, req.body())));
        } catch (GeneralSecurityException | RuntimeException e) {
            inner = Http.badRequest("the PQC-wrapped request body cannot be decrypted").toReply(req.path());
        }
        try {
            Http.Reply out = new Http.Reply(inner.status(), "application/octet-stream",
                    crypt(Cipher.ENCRYPT_MODE, key, inner.body()), inner.headers());
            return out.with("X-PQC-Transport", "true").with("X-PQC-Session", id);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** iv(12) || AES-GCM ciphertext || tag(16), as the client's transport util writes and reads it. */
    private static byte[] crypt(int mode, byte[] key, byte[] in) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec k = new SecretKeySpec(key, "AES");
        if (mode == Cipher.ENCRYPT_MODE) {
            byte[] iv = new byte[12];
            Jose.RANDOM.nextBytes(iv);
            c.init(mode, k, new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(in);
            byte[] out = Arrays.copyOf(iv, 12 + ct.length);
            System.arraycopy(ct, 0, out, 12, ct.length);
            return out;
        }
        if (in.length < 28) throw new GeneralSecurityException("wrapped body too short");
        c.init(mode, k, new GCMParameterSpec(128, in, 0, 12));
        return c.doFinal(in, 12, in.length - 12);
    }
}
