/*
 * Encrypts a client id and client secret given on the command line and prints the four properties
 * needed to decrypt them later. A random 16-byte value and a random 16-byte salt are printed as
 * hex, and deriveKey turns them into one AES-256 key. encryptValue then seals each credential
 * under that key with AES-GCM and its own random IV. Each run gives new values, so all four
 * printed lines must be kept together.
 */
package co.alvovio.ankasecure.sdk.examples;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * EncryptCredentials - Small utility to encrypt a client id and client secret
 * 
 * Usage:
 *   java EncryptCredentials <clientId> <clientSecret>
 * 
 * Outputs:
 *   client.uuid=<32-char-hex>
 *   client.salt=<32-char-hex>
 *   clientIdEnc=<base64>
 *   clientSecretEnc=<base64>
 * 
 * These values can be added to cli.properties
 */
public final class EncryptCredentials {
    
    private EncryptCredentials() {
        // Utility class
    }
    
    public static void main(String[] args) throws Exception {
        // Exactly two arguments are required; any other count prints the usage to stderr and exits
        // with status 1 before any random bytes are drawn.
        if (args.length != 2) {
            System.err.println("Usage: EncryptCredentials <clientId> <clientSecret>");
            System.exit(1);
        }
        
        String clientId = args[0];
        String clientSecret = args[1];
        
        SecureRandom random = new SecureRandom();
        
        // Generate random UUID and salt (16 bytes each)
        byte[] uuidBytes = new byte[16];
        // Each 16-byte array becomes 32 lowercase hex characters through HexFormat.of().
        byte[] saltBytes = new byte[16];
        random.nextBytes(uuidBytes);
        random.nextBytes(saltBytes);
        
        String uuidHex = HexFormat.of().formatHex(uuidBytes);
        String saltHex = HexFormat.of().formatHex(saltBytes);
        
        // Derive key using PBKDF2
        byte[] key = deriveKey(uuidHex, saltHex);
        
        // Encrypt credentials
        String clientIdEnc = encryptValue(clientId, key, random);
        String clientSecretEnc = encryptValue(clientSecret, key, random);
        
        // Output results
        System.out.println("# Paste these four lines into cli.properties:");
        System.out.println("client.uuid=" + uuidHex);
        System.out.println("client.salt=" + saltHex);
        System.out.println("clientIdEnc=" + clientIdEnc);
        System.out.println("clientSecretEnc=" + clientSecretEnc);
    }
    
    /**
     * PBKDF2-HMAC-SHA256 with 150,000 iterations and a 256-bit output gives an AES-256 key. The
     * hex text itself is the password, while the salt hex is parsed back to its 16 raw bytes, so
     * the printed uuid and salt are enough to derive the same key again.
     */
    private static byte[] deriveKey(String password, String saltHex) throws Exception {
        byte[] salt = HexFormat.of().parseHex(saltHex);
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 150_000, 256);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        return skf.generateSecret(spec).getEncoded();
    }
    
    private static String encryptValue(String plain, byte[] key, SecureRandom random) throws Exception {
        // A new 12-byte IV is drawn on every call; both credentials share one key, so each must
        // get its own IV.
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, iv));
        
        // GCM appends its 128-bit tag, so a 10-byte UTF-8 value gives 26 bytes here, 38 bytes once
        // the IV is added, and 52 Base64 characters.
        byte[] cipherText = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        
        // Concatenate IV + ciphertext
        byte[] combined = new byte[iv.length + cipherText.length];
        // The output layout is IV first (12 bytes), then ciphertext plus tag; a reader splits it
        // at byte 12.
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(cipherText, 0, combined, iv.length, cipherText.length);
        
        return Base64.getEncoder().encodeToString(combined);
    }
}
