package co.alvovio.ankasecure.sdk.util;

import co.alvovio.ankasecure.sdk.exception.CryptoOperationException;
import co.alvovio.ankasecure.sdk.exception.InvalidInputException;
import co.alvovio.ankasecure.sdk.security.SecretBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.ResourceBundle;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pqc.jcajce.provider.BouncyCastlePQCProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AlgorithmResolver;
import unnamed.KeyUnwrapper;

/**
 * Provides cryptographic operations needed for the client-side PQC CLI.
 * This includes:
 * <ul>
 *   <li>Post-quantum key pair generation.</li>
 *   <li>AES-GCM encryption/decryption with raw keys.</li>
 *   <li>KEM decapsulation (AES key unwrapping) for KEM-based envelopes.</li>
 * </ul>
 *
 * <p><strong>Note:</strong> This class depends on Bouncy Castle for PQC algorithms 
 * (by registering its providers). Thread-safe, stateless static methods.
 * 
 * <p>
 * <strong>Handling of Secret Data:</strong> The encoded public key and the
 * unwrapped AES key are held in a {@link SecretBuffer} while they are processed.
 * </p>
 */
public final class PqcClientCryptoUtil {

    /**
     * Cipher input stream buffer size in bytes (16 KiB).
     */
    public static final int CIPHER_INPUT_STREAM_BUFFER_SIZE = 16 * 1024;
    
    static {
        // Register Bouncy Castle providers if not already registered
        if (Security.getProvider("BC") == null) {
            // The BC provider is registered once, when the class loads. The check keeps a second
            // copy out if another part of the program has already added it.
            Security.addProvider(new BouncyCastleProvider());
        }
        if (Security.getProvider("BCPQC") == null) {
            // generateKeyPair asks for the "BCPQC" provider by name. Without this registration
            // every call fails with NoSuchProviderException.
            Security.addProvider(new BouncyCastlePQCProvider());
        }
    }
    
    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private PqcClientCryptoUtil() {
        // Prevent instantiation
    }

    private static final Logger devLogger = LoggerFactory.getLogger("co.alvovio.cli.dev");
    private static final Logger userLogger = LoggerFactory.getLogger("co.alvovio.cli.user");
    /**
     * The bundle is loaded when the class initialises. If "messages-sdk" is missing, the class
     * fails to load instead of failing on the first error message.
     */
    private static final ResourceBundle messageBundle = ResourceBundle.getBundle("messages-sdk");

    // ---------------------------------------------------------------------
    // 1) Key Generation
    // ---------------------------------------------------------------------
    /**
     * Holds a generated post-quantum key pair along with a Base64-encoded public key.
     *
     * @param publicKey       The generated public key.
     * @param privateKey      The generated private key.
     * @param publicKeyBase64 A Base64 string of the public key bytes.
     */
    public record GeneratedKeyPair(
            PublicKey publicKey,
            PrivateKey privateKey,
            String publicKeyBase64
    ) {
        /**
         * Retrieves the public key.
         *
         * @return The public key.
         */
        public PublicKey publicKey() {
            return publicKey;
        }

        /**
         * Retrieves the private key.
         *
         * @return The private key.
         */
        public PrivateKey privateKey() {
            return privateKey;
        }

        /**
         * Retrieves the Base64-encoded public key.
         *
         * @return The Base64-encoded public key.
         */
        public String publicKeyBase64() {
            return publicKeyBase64;
        }
    }

    /**
     * Generates a PQC key pair via the BC-PQC provider.
     *
     * @param algorithm The PQC algorithm (e.g., "Kyber1024", "Dilithium5").
     * @return A {@link GeneratedKeyPair} containing the public key, private key, and Base64-encoded public key.
     * @throws CryptoOperationException If unsupported or generation fails.
     */
    public static GeneratedKeyPair generateKeyPair(String algorithm) throws CryptoOperationException {
        // Only the algorithm name is logged here; no key material is logged.
        devLogger.debug("generateKeyPair(...) => algorithm='{}'", algorithm);
        try {
            // Create Key Pair Generator Instance
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                    algorithm,
                    "BCPQC"
            );

            // Generate the Key Pair
            KeyPair kp = kpg.generateKeyPair();

            // Extract Public and Private Keys
            PublicKey pub = kp.getPublic();
            PrivateKey priv = kp.getPrivate();

            // Extract encoded public key as Base64 String
            String publicKeyBase64 = null;
            // The encoded public key stays in the buffer only until the Base64 string is built.
            // The try-with-resources closes the buffer before the record is returned.
            try (SecretBuffer pubBuf = new SecretBuffer(pub.getEncoded())) {
                publicKeyBase64 = Base64.getEncoder().encodeToString(pubBuf.bytes());
            }

            // Log success
            devLogger.info("Key pair generated for algorithm='{}'", algorithm);

            // Return the results in a record
            return new GeneratedKeyPair(pub, priv, publicKeyBase64);

        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            devLogger.error("Failed to generate key pair => algo='{}'", algorithm, e);
            // An unknown algorithm name or missing provider gives the same message key as any
            // other failure. Only the wrapped cause tells the two apart.
            String msg = MessageFormat.format(messageBundle.getString("pqcUtilGenKeyError"), e.getMessage());
            throw new CryptoOperationException(msg, e);
        } catch (Exception e) {
            devLogger.error("Unexpected error generating key pair => algo='{}'", algorithm, e);
            String msg = MessageFormat.format(messageBundle.getString("pqcUtilGenKeyError"), e.getMessage());
            throw new CryptoOperationException(msg, e);
        }
    }

    // ---------------------------------------------------------------------
    // 2) AES-GCM "raw" Encrypt/Decrypt
    //    "No-envelope" style: IV is assumed prepended to ciphertext,
    //    IV length = 12 bytes, tag = 16 bytes
    // ---------------------------------------------------------------------

    /**
     * Encrypts plaintext using AES/GCM/NoPadding with the provided {@link SecretBuffer} as the key.
     * Chooses no envelope; "IV || ciphertext".
     *
     * @param key       The AES key as a SecretBuffer.
     * @param plaintext The data to encrypt.
     * @return The resulting ciphertext, with IV prepended (12 bytes) and the GCM tag appended (16 bytes).
     * @throws CryptoOperationException If key is invalid or encryption fails.
     */
    public static byte[] encryptDataRaw(SecretBuffer key, byte[] plaintext) throws CryptoOperationException {
        if (key == null) {
            String msg = messageBundle.getString("pqcUtilBadAesKey");
            throw new CryptoOperationException(msg);
        }
        // The caller keeps ownership of the buffer; this method does not close it. The buffer has
        // to stay open for the whole call.
        return encryptDataRaw(key.bytes(), plaintext);
    }

    /**
     * Encrypts plaintext using AES/GCM/NoPadding with the provided AES key (in byte form).
     * Returns the IV prepended to ciphertext.
     *
     * @param aesKeyBytes The AES key bytes (must be non-empty).
     * @param plaintext   The data to encrypt.
     * @return The resulting ciphertext, with IV prepended (12 bytes) and the GCM tag appended (16 bytes).
     * @throws CryptoOperationException If the key is invalid or encryption fails.
     */
    public static byte[] encryptDataRaw(byte[] aesKeyBytes, byte[] plaintext) throws CryptoOperationException {
        devLogger.debug("encryptDataRaw(...) => AES key size={} bytes, plaintext={} bytes",
                (aesKeyBytes != null ? aesKeyBytes.length : 0),
                (plaintext != null ? plaintext.length : 0));

        // Only null and empty keys are rejected here. Other wrong lengths fail in cipher.init and
        // come out through the catch below as an encryption error.
        if (aesKeyBytes == null || aesKeyBytes.length == 0) {
            devLogger.error("encryptDataRaw => invalid AES key (null/empty).");
            String msg = messageBundle.getString("pqcUtilBadAesKey");
            throw new CryptoOperationException(msg);
        }
        if (plaintext == null) {
            // A null plaintext is encrypted like an empty one. The output is then 12 IV bytes plus
            // the 16-byte tag, 28 bytes in total.
            plaintext = new byte[0];
        }
        
        try (ByteArrayInputStream in = new ByteArrayInputStream(plaintext);
                ByteArrayOutputStream bao = new ByteArrayOutputStream()) {

            // A fresh random IV is needed on every call, because GCM must never reuse an IV with
            // the same key.
            final byte[] iv = new byte[12];
            CryptoRandomProvider.get().nextBytes(iv);

            // Create the SecretKeySpec and Cipher
            SecretKeySpec keySpec = new SecretKeySpec(aesKeyBytes, "AES");
            // No provider is named, so the highest-priority installed provider is used. The BC
            // providers added above are appended at the lowest priority.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag is 16 bytes. decryptDataRaw uses the same length and relies on it for
            // its 28-byte minimum.
            GCMParameterSpec parameterSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, parameterSpec);

            // Write IV first
            bao.write(iv);

            // Write encrypted data
            try (CipherOutputStream cos = new CipherOutputStream(bao, cipher)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    cos.write(buffer, 0, bytesRead);
                }
            }

            devLogger.info("AES-GCM encryption completed (raw).");
            // Layout is IV || ciphertext || tag. For example, 100 plaintext bytes give 12 + 100 +
            // 16 = 128 bytes.
            return bao.toByteArray();

        } catch (Exception e) {
            devLogger.error("Error during AES-GCM encryption. cause={}", e.getMessage(), e);
            String msg = MessageFormat.format(messageBundle.getString("pqcUtilAesEncError"), e.getMessage());
            throw new CryptoOperationException(msg, e);
        } 
    }

    /**
     * Decrypts using AES/GCM/NoPadding with the provided {@link SecretBuffer} as the key.
     *
     * @param key        The AES key as a SecretBuffer.
     * @param ciphertext The encrypted data, presumably prepended by IV.
     * @return The plaintext.
     * @throws CryptoOperationException If decryption fails or the key is invalid.
     */
    public static byte[] decryptDataRaw(SecretBuffer key, byte[] ciphertext)
            throws CryptoOperationException {
        
        if (key == null) {
            String msg = messageBundle.getString("pqcUtilBadAesKey");
            throw new CryptoOperationException(msg);
        }
        return decryptDataRaw(key.bytes(), ciphertext);
    }
    
    /**
     * Decrypts using AES/GCM/NoPadding with the provided raw AES key bytes.
     * Assumes the first 12 bytes of the ciphertext are the IV.
     *
     * @param aesKeyBytes The raw AES key.
     * @param ciphertext  The encrypted data, presumably prepended by IV.
     * @return The plaintext.
     * @throws CryptoOperationException If key is invalid or decryption fails.
     */
    public static byte[] decryptDataRaw(byte[] aesKeyBytes, byte[] ciphertext)
            throws CryptoOperationException {

        devLogger.debug("decryptDataRaw(...) => AES key size={} bytes, ciphertext={} bytes",
                (aesKeyBytes != null ? aesKeyBytes.length : 0),
                (ciphertext != null ? ciphertext.length : 0));

        if (aesKeyBytes == null || aesKeyBytes.length == 0) {
            devLogger.error("decryptDataRaw => invalid AES key (null/empty).");
            String msg = messageBundle.getString("pqcUtilBadAesKey");
            throw new CryptoOperationException(msg);
        }
        // Null or empty input returns an empty array without checking any tag. Encrypting empty
        // data gives 28 bytes, not an empty array, so this is not the reverse of encryptDataRaw.
        if (ciphertext == null || ciphertext.length == 0) {
            devLogger.info("decryptDataRaw => ciphertext is null or empty, returning empty plaintext.");
            return new byte[0];
        }
        // 12-byte IV plus 16-byte GCM tag
        if (ciphertext.length < 28) {
            devLogger.error("decryptDataRaw => ciphertext too short (length={}, minimum=28)",
                    ciphertext.length);
            String msg = messageBundle.getString("pqcUtilIvLengthError");
            throw new CryptoOperationException(msg);
        }

        try (ByteArrayInputStream bis = new ByteArrayInputStream(ciphertext);
                ByteArrayOutputStream bao = new ByteArrayOutputStream()) {
       
            final byte[] iv = new byte[12];
            // After the 28-byte minimum check, a ByteArrayInputStream always returns 12 here. The
            // check only guards the IV read itself.
            int r = bis.read(iv);
            if (r != 12) {
                devLogger.error("decryptDataRaw => could not read full IV (expected={}, got={})",
                        12, r);
                String msg = messageBundle.getString("pqcUtilIvLengthError");
                throw new CryptoOperationException(msg);
            }

            // Create the SecretKeySpec and Cipher
            SecretKeySpec keySpec = new SecretKeySpec(aesKeyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec parameterSpec = new GCMParameterSpec(128, iv);
            // The key and the 128-bit tag length must match those used by encryptDataRaw, or the
            // tag check fails.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, parameterSpec);

            // Read the remaining ciphertext
            try (CipherInputStream cis = new CipherInputStream(bis, cipher)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = cis.read(buffer)) != -1) {
                    bao.write(buffer, 0, bytesRead);
                }
            }

            devLogger.info("AES-GCM decryption completed (raw).");
            return bao.toByteArray();

        } catch (Exception e) {
            devLogger.error("Error during AES-GCM decryption. cause={}", e.getMessage(), e);
            String msg = MessageFormat.format(messageBundle.getString("pqcUtilAesDecError"), e.getMessage());
            throw new CryptoOperationException(msg, e);
        }
    }

    // ---------------------------------------------------------------------
    // 3) KEM Decapsulation for KEM envelope
    //    (AES-key unwrapping with user’s PQC private key).
    // ---------------------------------------------------------------------
    
    /**
     * Decapsulates a KEM-based envelope (AES key unwrap)
     * and decrypts the data (AES-GCM).
     *
     * @param privateKey The PQC private key.
     * @param kemAlgo    The KEM algorithm (used for logging).
     * @param ciphertext The envelope containing (length-prefixed) KEM ciphertext,
     *                   followed by (length-prefixed) IV, then the AES-GCM ciphertext.
     * @return The decrypted plaintext.
     * @throws CryptoOperationException If decapsulation or decryption fails.
     */
    public static byte[] decapsulateKem(PrivateKey privateKey, String kemAlgo, byte[] ciphertext)
            throws CryptoOperationException {
        
        devLogger.debug("decapsulateKem(...) => KEM algorithm='{}', ciphertext={} bytes",
                kemAlgo, (ciphertext != null ? ciphertext.length : 0));

        // Unlike decryptDataRaw, empty input is an error here, because an envelope header is
        // always required.
        if (privateKey == null || ciphertext == null || ciphertext.length == 0) {
            devLogger.error("decapsulateKem => invalid arguments. privateKey or ciphertext is null/empty.");
            String msg = messageBundle.getString("pqcUtilKemDecapInvalidArgs");
            throw new CryptoOperationException(msg);

        }

        // This counter is only used in the success log line.
        long totalDecrypted = 0;
        try (ByteArrayInputStream bis = new ByteArrayInputStream(ciphertext);
             ByteArrayOutputStream bao = new ByteArrayOutputStream()) {

            // 1) Read a simple "envelope" from the ciphertext (KEM ciphertext + IV)
            KemEnvelope env = readEnvelope(bis);
            // After readEnvelope, bis is positioned at the AES-GCM ciphertext. The remaining bytes
            // are ciphertext followed by the tag.
            byte[] kemCipherText = env.kemCiphertext();
            byte[] iv = env.iv();

            // 2) Unwrap the AES key from KEM ciphertext
            SecretKey aesKey = unwrapKey(privateKey, kemCipherText);

            // 3) Validate that the unwrapped key is indeed an AES key
            validateAesKey(aesKey, privateKey.getAlgorithm());

            // 4) Decrypt AES-GCM
            if (iv.length != 12) {
                // The envelope allows an IV length of 0 to 255 bytes, but only 12 is accepted for
                // AES/GCM.
                devLogger.error("Invalid IV length for AES/GCM. privateKeyAlg={}, ivLength={}",
                        privateKey.getAlgorithm(), iv.length);
                throw new InvalidInputException(
                        MessageFormat.format(
                                messageBundle.getString("invalidIvLength"),
                                iv.length
                        )
                );
            }

            Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            // The unwrapped key is used as is. Its algorithm and size were checked by
            // validateAesKey above.
            aesCipher.init(Cipher.DECRYPT_MODE, aesKey, spec);

            // 5) Decrypt the remainder of the ciphertext
            try (CipherInputStream cis = new CipherInputStream(bis, aesCipher)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = cis.read(buffer)) != -1) {
                    bao.write(buffer, 0, bytesRead);
                    totalDecrypted += bytesRead;
                }
            }

            // The log records the byte count and the key algorithm, never the data.
            devLogger.info("Successfully decrypted data with privateKeyAlg={}, totalDecryptedBytes={}",
                    privateKey.getAlgorithm(), totalDecrypted);

            return bao.toByteArray();

        } catch (InvalidInputException e) {
            throw e;

        } catch (AEADBadTagException e) {
            // GCM tag mismatch => data corrupted or decrypted with wrong key
            devLogger.error("GCM tag mismatch or corrupted data => privateKeyAlg={}",
                    privateKey.getAlgorithm(), e);
            throw new InvalidInputException(messageBundle.getString("failedDecryptDataWrongKey"), e);

        } catch (InvalidKeyException e) {
            // This branch covers a key rejected by the unwrap step or by aesCipher.init.
            devLogger.error("Invalid private key or mismatch => privateKeyAlg={}",
                    privateKey.getAlgorithm(), e);
            throw new CryptoOperationException(messageBundle.getString("invalidPrivateKeyForDecrypt"), e);

        } catch (IOException e) {
            if (e.getCause() instanceof AEADBadTagException) {
                devLogger.error("GCM tag mismatch or corrupted data => privateKeyAlg={}",
                        privateKey.getAlgorithm(), e);
                throw new InvalidInputException(messageBundle.getString("failedDecryptDataWrongKey"), e);
            }
            devLogger.error("I/O error => privateKeyAlg={}", privateKey.getAlgorithm(), e);
            throw new CryptoOperationException(messageBundle.getString("failedDecryptData"), e);

        } catch (Exception e) {
            devLogger.error("Failed to decrypt => privateKeyAlg={}", privateKey.getAlgorithm(), e);
            throw new CryptoOperationException(messageBundle.getString("failedDecryptData"), e);
        } 
    }

    // ---------------------------------------------------------------------
    // Helper / Private Methods
    // ---------------------------------------------------------------------

    /**
     * Represents the parsed envelope structure:
     * <ol>
     *   <li>2-byte prefix for KEM ciphertext length</li>
     *   <li>KEM ciphertext</li>
     *   <li>1-byte prefix for IV length</li>
     *   <li>IV itself</li>
     * </ol>
     *
     * @param kemCiphertext The encapsulated secret (KEM ciphertext).
     * @param iv            The AES-GCM IV bytes.
     */
    private record KemEnvelope(byte[] kemCiphertext, byte[] iv) { }

    /**
     * Reads and parses a simple binary envelope from the provided {@link InputStream}.
     * The envelope consists of:
     * <ol>
     *   <li>2-byte prefix for KEM ciphertext length (unsigned)</li>
     *   <li>KEM ciphertext</li>
     *   <li>1-byte prefix for IV length (unsigned)</li>
     *   <li>IV</li>
     * </ol>
     *
     * @param inputStream The stream containing the KEM-encapsulated data.
     * @return A parsed {@link KemEnvelope} with the KEM ciphertext and IV.
     * @throws IOException       If reading fails.
     * @throws InvalidInputException If length fields are invalid or data is incomplete.
     */
    private static KemEnvelope readEnvelope(InputStream inputStream) throws IOException, InvalidInputException {
        // The first two bytes form a big-endian unsigned 16-bit length from 0 to 65535. For
        // example, 0x06 0x40 gives 1600.
        int hi = inputStream.read();
        int lo = inputStream.read();
        // The stream ended before both length bytes were read.
        if (hi < 0 || lo < 0) {
            throw new InvalidInputException(messageBundle.getString("encryptedDataNotValidBase64"));
        }
        // Combine hi and lo bytes into a single unsigned 16-bit length
        int kemLen = ((hi & 0xFF) << 8) | (lo & 0xFF);

        // Read the KEM ciphertext
        byte[] kemCiphertext = inputStream.readNBytes(kemLen);
        // readNBytes returns fewer bytes only at the end of the stream. A truncated envelope is
        // rejected here instead of shifting every later field.
        if (kemCiphertext.length < kemLen) {
            throw new InvalidInputException(messageBundle.getString("encryptedDataIncomplete"));
        }

        // Read the 1-byte IV length
        int ivLen = inputStream.read();
        // The IV length is one unsigned byte, 0 to 255. The required value of 12 is enforced by
        // the caller.
        if (ivLen < 0) {
            throw new InvalidInputException(messageBundle.getString("encryptedDataNotValidBase64"));
        }
        // Read the IV
        byte[] iv = inputStream.readNBytes(ivLen);
        if (iv.length < ivLen) {
            throw new InvalidInputException(messageBundle.getString("encryptedDataIncomplete"));
        }

        // The stream is left at the first byte after the IV. decapsulateKem decrypts from exactly
        // this position, so nothing may be read past it here.
        return new KemEnvelope(kemCiphertext, iv);
    }

    /**
     * Unwraps the AES key using the provided PQC private key and KEM ciphertext,
     * by delegating to {@link KeyUnwrapper}.
     *
     * @param privateKey    The PQC private key.
     * @param kemCiphertext The KEM ciphertext containing the wrapped AES key.
     * @return The unwrapped AES {@link SecretKey}.
     * @throws Exception If unwrapping fails for any reason.
     */
    private static SecretKey unwrapKey(PrivateKey privateKey, byte[] kemCiphertext) throws Exception {
        // Resolve the unwrapping algorithm from the private key's algorithm
        var cipherAlgo = AlgorithmResolver.resolve(privateKey.getAlgorithm());
        return KeyUnwrapper.unwrapAesKey(cipherAlgo, privateKey, kemCiphertext);
    }

    /**
     * Validates that the provided {@link SecretKey} is indeed 
     * AES with an allowed key size (128, 192, or 256 bits).
     *
     * @param secretKey The unwrapped key to check.
     * @param kid       The associated key identifier (for logging).
     * @throws InvalidInputException If it's not AES or the key size is invalid.
     */
    private static void validateAesKey(SecretKey secretKey, String kid) throws InvalidInputException {
        final String algo = secretKey.getAlgorithm();

        // The name comparison ignores case, so "aes" and "AES" are both accepted.
        if (!"AES".equalsIgnoreCase(algo)) {
            devLogger.error("Unwrapped key algorithm is not AES. kid={}, actualAlgo={}",
                    kid, algo);
            throw new InvalidInputException(messageBundle.getString("wrongKeyAlgorithm"));
        }

        // Check AES key size (in bits)
        try(SecretBuffer sk = new SecretBuffer(secretKey.getEncoded())) {

	        // The encoded length sets the size: 16, 24 or 32 bytes give 128, 192 or 256 bits. Any
	        // other length is rejected.
	        int keySize = sk.length() * 8; // Convert bytes to bits
	        if (keySize != 128
	                && keySize != 192
	                && keySize != 256) {
	            devLogger.error("Unwrapped AES key size is invalid. kid={}, sizeBits={}",
	                    kid, keySize);
	            throw new InvalidInputException(messageBundle.getString("invalidAesKeySize"));
	        }
		}
    }

}
