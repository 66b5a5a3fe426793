/*
 * Plays the server side of the handshake and checks the client side against it. A fresh AES-256
 * key-encryption key is wrapped with ML-KEM-768 for the client's public key, and a random 32-byte
 * session key is sealed under it with AES-GCM. PqcClientCryptoUtil.decapsulateKem must return that
 * session key from the envelope and reject a tampered copy.
 */
package co.alvovio.ankasecure.sdk.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.alvovio.ankasecure.sdk.exception.InvalidInputException;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.junit.jupiter.api.Test;

class PqcClientCryptoUtilTest {

    /** The handshake envelope as the server builds it: u16 kemLen | kem | u8 ivLen | iv | AES-GCM(KEK, key). */
    private static byte[] envelope(PqcClientCryptoUtil.GeneratedKeyPair pair, byte[] sessionKey) throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(256);
        SecretKey kek = kg.generateKey();
        Cipher wrap = Cipher.getInstance("ML-KEM-768", "BCPQC");
        wrap.init(Cipher.WRAP_MODE, pair.publicKey(), new SecureRandom());
        byte[] kem = wrap.wrap(kek);
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, kek, new GCMParameterSpec(128, iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The KEM length is written as a big-endian u16, high byte first. For example, 1200 bytes
        // gives 0x04 then 0xB0, so the length must stay below 65536.
        out.write(kem.length >> 8);
        out.write(kem.length & 0xFF);
        out.write(kem);
        // The IV length fits in a single byte, 12 here.
        out.write(iv.length);
        out.write(iv);
        // doFinal appends the 128-bit (16-byte) GCM tag after the encrypted session key, so the
        // envelope ends with the tag.
        out.write(gcm.doFinal(sessionKey));
        return out.toByteArray();
    }

    @Test
    void handshakeEnvelopeUnwrapsToTheSessionKey() throws Exception {
        PqcClientCryptoUtil.GeneratedKeyPair pair = PqcClientCryptoUtil.generateKeyPair("ML-KEM-768");
        byte[] sessionKey = new byte[32];
        new SecureRandom().nextBytes(sessionKey);

        byte[] env = envelope(pair, sessionKey);

        assertArrayEquals(sessionKey, PqcClientCryptoUtil.decapsulateKem(pair.privateKey(), "ML-KEM-768", env));
        // Flipping one bit of the last byte damages the GCM tag. Authentication then fails, and
        // decapsulateKem must throw InvalidInputException instead of returning wrong bytes.
        env[env.length - 1] ^= 1;
        assertThrows(InvalidInputException.class,
                () -> PqcClientCryptoUtil.decapsulateKem(pair.privateKey(), "ML-KEM-768", env));
    }
}
