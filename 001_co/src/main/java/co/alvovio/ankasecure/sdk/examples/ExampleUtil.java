/*
 * Gives the example programs their shared setup, error exit and console reporting. loadProperties
 * finds a properties file. authenticate turns its encrypted client credentials into an
 * authenticated SDK: it derives an AES key with PBKDF2 and decrypts each credential with AES-GCM.
 * prepareWorkingDir readies TEMP_DIR. Scenarios call prepareWorkingDir, loadProperties and
 * authenticate before any crypto work. Setup failures are routed into fatal, which prints a short
 * message and terminates the JVM. The print helpers format SDK result objects in one layout,
 * replace missing fields with placeholders and list any warnings.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AnkaSecureSdk;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.SdkErrorCode;
import co.alvovio.ankasecure.sdk.internal.util.JsonUtils;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;
import co.alvovio.ankasecure.sdk.security.SecretChars;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common utilities for SDK example scenarios.
 */
public final class ExampleUtil {

    /**
     * A relative path, so it resolves against the process working directory; scenarios build their
     * input and output file paths from it.
     */
    public static final Path TEMP_DIR = Path.of("temp_files");

    private static final Logger log = LoggerFactory.getLogger("co.alvovio.cli.dev");

    private ExampleUtil() {}

    /**
     * Returns the first properties file found, checking in order the working directory, the path
     * in the cli.config system property, and /cli.properties on the classpath. Sources are never
     * merged. If none exists, fatal exits the process; a read failure surfaces as
     * UncheckedIOException.
     */
    public static Properties loadProperties() {
        Properties properties = new Properties();

        // First try current directory
        File localFile = new File("cli.properties");
        try {
            if (localFile.isFile()) {
                try (InputStream is = new FileInputStream(localFile)) {
                    properties.load(is);
                    System.out.println("Loaded config from " + localFile.getAbsolutePath());
                    return properties;
                }
            }

            // Then, try a system property-supplied path
            String configured = System.getProperty("cli.config");
            if (configured != null) {
                File configuredFile = new File(configured);
                if (configuredFile.isFile()) {
                    try (InputStream is = new FileInputStream(configuredFile)) {
                        properties.load(is);
                        System.out.println("Loaded config from " + configuredFile.getAbsolutePath());
                        return properties;
                    }
                }
            }

            // Finally, fall back to classpath resource
            try (InputStream cpStream = ExampleUtil.class.getResourceAsStream("/cli.properties")) {
                if (cpStream != null) {
                    properties.load(cpStream);
                    System.out.println("Loaded config from classpath /cli.properties");
                    return properties;
                }
            }

            // Since fatal exits the JVM this throw never runs; it only lets the method compile
            // without a return on this path.
            fatal("Could not find cli.properties; run 'init' first.", null);
            throw new IllegalStateException("unreachable");
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load configuration", e);
        }
    }

    /**
     * Requires client.uuid, client.salt, clientIdEnc and clientSecretEnc in the properties. The
     * uuid and hex salt derive the AES key, which decrypts both credentials before they reach
     * authenticateApplication. The secret is wrapped in SecretChars, which try-with-resources
     * closes once that call returns.
     */
    public static AuthenticatedSdk authenticate(Properties properties) {
        String uuid = properties.getProperty("client.uuid");
        String saltHex = properties.getProperty("client.salt");
        String cidEnc = properties.getProperty("clientIdEnc");
        String csecEnc = properties.getProperty("clientSecretEnc");

        if (uuid == null || saltHex == null || cidEnc == null || csecEnc == null) {
            fatal("CLI not initialised; run 'init' first.", null);
            throw new IllegalStateException("unreachable");
        }

        // Constructed outside the try, so a failure here propagates to the caller instead of
        // reaching the handlers below.
        AnkaSecureSdk sdk = new AnkaSecureSdk(properties);
        try {
            byte[] aesKey = deriveKey(uuid, saltHex);
            String clientId = decryptValue(cidEnc, aesKey);
            String clientSecret = decryptValue(csecEnc, aesKey);
            try (SecretChars secret = new SecretChars(clientSecret.toCharArray())) {
                AuthenticatedSdk authSdk = sdk.authenticateApplication(clientId, secret);
                System.out.println("Authenticated clientId=" + clientId);
                return authSdk;
            }
        } catch (AnkaSecureSdkException e) {
            // Authentication failed - present clean error without stack trace
            String cleanMessage = getCleanErrorMessage(e.getHttpStatus(), e.getResponseBody());
            fatal(MessageFormat.format("Authentication failed: {0}", cleanMessage), e);
            throw new IllegalStateException("unreachable");
        } catch (Exception e) {
            // Credential decryption failed (local error)
            fatal("Error decrypting credentials", e);
            throw new IllegalStateException("unreachable");
        }
    }

    public static String toJson(Object o) {
        return JsonUtils.toJson(o);
    }

    // ════════════════════════════════════════════════════════════════
    //  Private Helpers
    // ════════════════════════════════════════════════════════════════

    private static byte[] deriveKey(String pass, String saltHex) {
        // Runs PBKDF2 with HMAC-SHA256 over the uuid as password and the decoded salt, using
        // 150,000 iterations and a 256-bit output. This gives the 32-byte AES key used by
        // decryptValue, and the same inputs always give the same key. Any JCE failure is rethrown
        // unchecked and ends in authenticate's generic handler.
        try {
            byte[] salt = hexToBytes(saltHex);
            PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), salt, 150_000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("Key derivation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Decodes two hex digits per byte, high nibble first. For example "0aff" gives 0x0A then 0xFF:
     * Character.digit yields 15 and 15 for "ff", and (15 << 4) + 15 = 255. Input needs an even
     * length; with an odd length, the last pair reads past the end and charAt throws.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte)
                    ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    /**
     * Expects Base64 of a 12-byte IV followed by the GCM ciphertext with its 128-bit tag at the
     * end. doFinal checks the tag before returning the UTF-8 plaintext. A null or blank value
     * yields an empty string without any decryption, and a wrong key or altered data makes doFinal
     * throw.
     */
    private static String decryptValue(String b64, byte[] aesKey) throws Exception {
        if (b64 == null || b64.isBlank()) return "";
        byte[] raw = Base64.getDecoder().decode(b64);
        // The first 12 bytes are the nonce. For example, a 40-byte decoded value leaves a 28-byte
        // remainder: 12 bytes of text plus the 16-byte tag.
        byte[] iv = Arrays.copyOfRange(raw, 0, 12);
        byte[] ct = Arrays.copyOfRange(raw, 12, raw.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(ct), StandardCharsets.UTF_8);
    }

    /**
     * Extracts a clean error message from HTTP status and response body.
     * Returns user-friendly message without HTML pollution.
     */
    private static String getCleanErrorMessage(int httpStatus, String responseBody) {
        // Check if response body contains HTML
        if (responseBody != null
                && (responseBody.contains("<html>") || responseBody.contains("<HTML>"))) {
            // A body containing either of these two tag spellings is replaced by the status text.
            // A mixed-case tag such as "<Html>" is not caught here, but it still fails the '<'
            // test below and ends up in the same place.
            return getHttpStatusMessage(httpStatus);
        }

        // If the body is a short, non-HTML message, use it with status
        if (responseBody != null && responseBody.length() < 200 && !responseBody.contains("<")) {
            // Example: status 401 with body " invalid client " (under 200 chars, no '<') gives
            // "HTTP 401: invalid client". A null body, or one of 200 or more characters, falls
            // through to the status table.
            return "HTTP " + httpStatus + ": " + responseBody.trim();
        }

        // Default to standard HTTP status message
        return getHttpStatusMessage(httpStatus);
    }

    private static String getHttpStatusMessage(int status) {
        // Status 0 maps to a connection message, and the listed codes get fixed phrases. Any other
        // code prints just its number, so 418 gives "HTTP 418".
        return switch (status) {
            case 0   -> "Connection failed (check network, SSL certificates, or server availability)";
            case 400 -> "HTTP 400 - Bad Request";
            case 401 -> "HTTP 401 - Unauthorized";
            case 403 -> "HTTP 403 - Forbidden";
            case 404 -> "HTTP 404 - Not Found";
            case 500 -> "HTTP 500 - Internal Server Error";
            case 502 -> "HTTP 502 - Bad Gateway (service may be unavailable)";
            case 503 -> "HTTP 503 - Service Unavailable";
            case 504 -> "HTTP 504 - Gateway Timeout";
            default  -> "HTTP " + status;
        };
    }

    // ════════════════════════════════════════════════════════════════
    //  Error Handling
    // ════════════════════════════════════════════════════════════════

    public static void fatal(String msg, Throwable t) {
        // Build a clean, user-friendly error message
        if (t instanceof AnkaSecureSdkException sdkEx) {
            // SDK exceptions get a message chosen by error code. TIMEOUT prints a fixed hint and
            // HTTP prints the status instead of the exception text, while IO and every other code
            // append getMessage().
            SdkErrorCode code = sdkEx.getErrorCode();
            switch (code) {
                // Server/network errors - provide specific diagnostic messages
                case TIMEOUT -> System.err.println(msg + ": network timeout - please retry or increase timeout settings");
                case HTTP    -> System.err.println(MessageFormat.format(
                        "{0}: server returned HTTP {1}", msg, sdkEx.getHttpStatus()));
                case IO      -> System.err.println(msg + ": I/O error - " + sdkEx.getMessage());
                // Other errors - just show the message
                default      -> System.err.println(msg + ": " + sdkEx.getMessage());
            }
        } else {
            // Non-SDK exceptions - show message without redundant type name
            System.err.println(msg + (t != null ? ": " + t.getMessage() : ""));
        }

        // Stack traces are only printed when -Dankasecure.debugStack=true is set
        if (t != null && Boolean.getBoolean("ankasecure.debugStack")) {
            t.printStackTrace(System.err);
        }

        // Ends the JVM with status 1 on every call, including when t is null, so fatal never
        // returns to its caller.
        System.exit(1);
    }

    public static void ensureTempDir() {
        ensureTempDir(TEMP_DIR);
    }

    /**
     * Prepares {@link #TEMP_DIR} for a scenario run: creates it and removes the files an earlier
     * run left there, because the SDK refuses by default to replace an existing output file.
     */
    public static void prepareWorkingDir() {
        ensureTempDir();
        // Lists only the top level of TEMP_DIR and deletes its regular files, leaving
        // subdirectories and their contents in place. try-with-resources closes the stream, since
        // Files.list holds an open directory handle.
        try (Stream<Path> files = Files.list(TEMP_DIR)) {
            // The method reference adapts the stream's iterator to Iterable so a for-each loop can
            // call Files.delete. That call throws the checked IOException, which a lambda passed
            // to forEach could not.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    Files.delete(file);
                }
            }
        } catch (IOException e) {
            fatal("Could not clear temporary directory: " + TEMP_DIR.toAbsolutePath(), e);
        }
    }

    public static void ensureTempDir(Path dir) {
        try {
            // createDirectories succeeds when the directory already exists and creates any missing
            // parents; an IOException, such as a regular file at that path, goes to fatal.
            Files.createDirectories(dir);
        } catch (IOException e) {
            fatal("Could not create temporary directory: " + dir.toAbsolutePath(), e);
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  Validation & Diagnostics
    // ════════════════════════════════════════════════════════════════

    public static boolean streamsAreEqual(InputStream s1, InputStream s2) throws IOException {
        // Reads both streams in 8192-byte blocks. readNBytes keeps reading until the block is full
        // or the stream ends, so the counts differ only when one stream is shorter. Example: two
        // 10,000-byte streams read 8192 and 8192, then 1808 and 1808, then 0 and 0, and return
        // true. Against a 9,000-byte stream the second round gives 1808 and 808, and the loop
        // exits false. Neither stream is closed here.
        int b1 = 0;
        int b2 = 0;
        byte[] buffer1 = new byte[8192];
        byte[] buffer2 = new byte[8192];

        while ((b1 = s1.readNBytes(buffer1, 0, buffer1.length))
                == (b2 = s2.readNBytes(buffer2, 0, buffer2.length))) {
            // Equal zero counts mean both streams ended together after all earlier blocks matched.
            if (b1 == 0) {
                return true; // Both streams ended
            }
            for (int i = 0; i < b1; i++) {
                if (buffer1[i] != buffer2[i]) {
                    return false;
                }
            }
        }
        return false;
    }

    public static String nullSafe(String s) {
        // Blank strings as well as null print as "(none)".
        return (s == null || s.isBlank()) ? "(none)" : s;
    }

    public static String versionSafe(Integer i) {
        return (i == null) ? "n/a" : String.valueOf(i);
    }

    // ================================
    // COMMON PRINT HELPERS FOR ALL SCENARIOS
    // ================================

    /**
     * Prints encrypt operation metadata
     */
    public static void printEncryptMeta(EncryptResult result) {
        System.out.println("    * Key requested : " + nullSafe(result.getKeyRequested()));
        System.out.println("    * Material ver. : " + versionSafe(result.getMaterialVersion()));
        System.out.println("    * Algorithm     : " + nullSafe(result.getAlgorithmUsed()));
        printWarnings(result.getWarnings());
    }

    /**
     * Prints decrypt operation metadata
     */
    public static void printDecryptMeta(DecryptResultMetadata result) {
        System.out.println("    * Key requested : " + nullSafe(result.getKeyRequested()));
        System.out.println("    * Material ver. : " + versionSafe(result.getMaterialVersion()));
        System.out.println("    * Algorithm     : " + nullSafe(result.getAlgorithmUsed()));
        printWarnings(result.getWarnings());
    }

    public static void printDecryptMeta(DecryptResult result) {
        System.out.println("----- DECRYPT METADATA -----");
        // Prints the same fields as the metadata overload, read through getMeta() and preceded by
        // a heading.
        System.out.println("    * Key requested : " + nullSafe(result.getMeta().getKeyRequested()));
        System.out.println("    * Material ver. : " + versionSafe(result.getMeta().getMaterialVersion()));
        System.out.println("    * Algorithm     : " + nullSafe(result.getMeta().getAlgorithmUsed()));
        printWarnings(result.getMeta().getWarnings());
    }

    /**
     * Prints sign operation metadata
     */
    public static void printSignMeta(SignResult result) {
        System.out.println("    * Key requested : " + nullSafe(result.getKeyRequested()));
        System.out.println("    * Material ver. : " + versionSafe(result.getMaterialVersion()));
        System.out.println("    * Algorithm     : " + nullSafe(result.getAlgorithmUsed()));
        printWarnings(result.getWarnings());
    }

    /**
     * Prints sign operation metadata with label
     */
    public static void printSignMeta(String label, SignResult result) {
        System.out.println("----- " + label + " -----");
        printSignMeta(result);
    }

    /**
     * Prints verify signature result metadata
     */
    public static void printVerifyMeta(VerifySignatureResult result) {
        // Unlike the labelled overload below, this one prints no validity line, only which key and
        // algorithm were used.
        System.out.println("    * Key requested : " + nullSafe(result.getKeyRequested()));
        System.out.println("    * Material ver. : " + versionSafe(result.getMaterialVersion()));
        System.out.println("    * Algorithm     : " + nullSafe(result.getAlgorithmUsed()));
        printWarnings(result.getWarnings());
    }

    /**
     * Prints verify signature result metadata with label
     */
    public static void printVerifyMeta(String label, VerifySignatureResult result) {
        System.out.println("----- " + label + " -----");
        System.out.println(MessageFormat.format("    * Valid         : {0}", result.isValid()));
        System.out.println("    * Key requested : " + nullSafe(result.getKeyRequested()));
        System.out.println("    * Material ver. : " + versionSafe(result.getMaterialVersion()));
        System.out.println("    * Algorithm     : " + nullSafe(result.getAlgorithmUsed()));
        printWarnings(result.getWarnings());
    }

    /**
     * Prints reencrypt operation metadata
     */
    public static void printReencryptMeta(ReencryptResult result) {
        // The old values describe the key the input was under and the new values the target key;
        // versions come from the source and target material version fields.
        System.out.println("    * Old requested : " + nullSafe(result.getOldKeyRequested()));
        System.out.println("      Old mat. ver. : " + versionSafe(result.getSourceMaterialVersion()));
        System.out.println("      Old algorithm : " + nullSafe(result.getOldKeyAlgorithmUsed()));
        System.out.println("    * New requested : " + nullSafe(result.getNewKeyRequested()));
        System.out.println("      New mat. ver. : " + versionSafe(result.getTargetMaterialVersion()));
        System.out.println("      New algorithm : " + nullSafe(result.getNewKeyAlgorithmUsed()));
        printWarnings(result.getWarnings());
    }

    /**
     * Prints resign operation metadata
     */
    public static void printResignMeta(ResignResult result) {
        System.out.println("----- RE-SIGN METADATA -----");
        System.out.println("    * [Old] requested : " + nullSafe(result.getOldKeyRequested()));
        System.out.println("    * [Old] mat. ver. : " + versionSafe(result.getSourceMaterialVersion()));
        System.out.println("    * [Old] algorithm : " + nullSafe(result.getOldKeyAlgorithmUsed()));
        System.out.println("    * [New] requested : " + nullSafe(result.getNewKeyRequested()));
        System.out.println("    * [New] mat. ver. : " + versionSafe(result.getTargetMaterialVersion()));
        System.out.println("    * [New] algorithm : " + nullSafe(result.getNewKeyAlgorithmUsed()));
        printWarnings(result.getWarnings());
    }

    /**
     * Prints signEncrypt operation metadata
     */
    public static void printSignEncryptMeta(SignEncryptResult result) {
        System.out.println("----- SIGN-ENCRYPT METADATA -----");
        System.out.println("  [SIGN LAYER]");
        System.out.println("    * Key requested : " + nullSafe(result.getSignKeyRequested()));
        System.out.println("    * Material ver. : " + versionSafe(result.getSignMaterialVersion()));
        System.out.println("    * Algorithm     : " + nullSafe(result.getSignAlgorithmUsed()));
        printWarnings(result.getSignWarnings());
        System.out.println("  [ENCRYPT LAYER]");
        System.out.println("    * Key requested : " + nullSafe(result.getEncryptKeyRequested()));
        System.out.println("    * Material ver. : " + versionSafe(result.getEncryptMaterialVersion()));
        System.out.println("    * Algorithm     : " + nullSafe(result.getEncryptAlgorithmUsed()));
        printWarnings(result.getEncryptWarnings());
    }

    /**
     * Prints decryptVerify operation metadata
     */
    public static void printDecryptVerifyMeta(DecryptVerifyResult result) {
        System.out.println("----- DECRYPT-VERIFY METADATA -----");
        System.out.println("  [DECRYPT LAYER]");
        System.out.println("    * Key requested : " + nullSafe(result.getDecryptKeyRequested()));
        System.out.println("    * Material ver. : " + versionSafe(result.getDecryptMaterialVersion()));
        System.out.println("    * Algorithm     : " + nullSafe(result.getDecryptAlgorithmUsed()));
        printWarnings(result.getDecryptWarnings());
        System.out.println("  [VERIFY LAYER]");
        System.out.println("    * Signature valid : " + result.isSignatureValid());
        System.out.println("    * Signing key     : " + nullSafe(result.getSigningKey()));
        System.out.println("    * Material ver.   : " + versionSafe(result.getVerifyMaterialVersion()));
        System.out.println("    * Algorithm       : " + nullSafe(result.getSignAlgorithmUsed()));
        // Signer info is printed only when present, whereas other missing fields print
        // placeholders.
        if (result.getSignerInfo() != null) {
            System.out.println("    * Signer info     : " + result.getSignerInfo());
        }
        printWarnings(result.getVerifyWarnings());
    }

    /**
     * Prints crypto warnings if present
     */
    public static void printWarnings(List<CryptoWarning> warnings) {
        // Null and empty lists print nothing, not even the heading; each warning is printed as its
        // message alone.
        if (warnings == null || warnings.isEmpty()) {
            return;
        }
        System.out.println("    * Warnings:");
        warnings.forEach(warning -> System.out.println("      - " + warning.message()));
    }
}
