package co.alvovio.ankasecure.cli.common.crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals the secrets the CLIs keep in their configuration files.
 *
 * <p>AES-256-GCM under a key derived with PBKDF2WithHmacSHA256 (150,000 iterations) from the
 * stored {@code client.uuid} (password) and the hex {@code client.salt}. A sealed value is
 * Base64 of {@code IV(12) || ciphertext || tag(16)}, the same layout earlier CLI versions wrote,
 * so their configuration files keep decrypting.
 */
public final class CryptoUtil {

    private static final String MODE = "AES/GCM/NoPadding";
    private static final String PBKDF2 = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 150_000;
    private static final int KEY_BITS = 256;
    private static final int TAG_BITS = 128;
    private static final int IV_BYTES = 12;
    private static final int SALT_BYTES = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {
    }

    /** Derives the 32-byte key from the stored uuid and hex salt. */
    public static byte[] deriveKey(String uuid, String saltHex) {
        try {
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), hexToBytes(saltHex), ITERATIONS, KEY_BITS);
            try {
                return SecretKeyFactory.getInstance(PBKDF2).generateSecret(spec).getEncoded();
            } finally {
                spec.clearPassword();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Key derivation failed", e);
        }
    }

    /** Seals {@code plain}; an empty value is stored as the empty string. */
    public static String encryptValue(String plain, byte[] kek) {
        if (plain == null || plain.isEmpty()) {
            return "";
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance(MODE);
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(ct, 0, all, iv.length, ct.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (Exception e) {
            throw new IllegalStateException("Encrypt failed", e);
        }
    }

    /** Opens a value sealed by {@link #encryptValue}; blank input yields the empty string. */
    public static String decryptValue(String b64, byte[] kek) {
        if (b64 == null || b64.isBlank()) {
            return "";
        }
        try {
            byte[] all = Base64.getDecoder().decode(b64.trim());
            Cipher c = Cipher.getInstance(MODE);
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kek, "AES"),
                    new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(all, 0, IV_BYTES)));
            return new String(c.doFinal(Arrays.copyOfRange(all, IV_BYTES, all.length)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Decrypt failed", e);
        }
    }

    /** A fresh random salt for {@link #deriveKey}. */
    public static byte[] generateSalt() {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        return salt;
    }

    private static byte[] hexToBytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
