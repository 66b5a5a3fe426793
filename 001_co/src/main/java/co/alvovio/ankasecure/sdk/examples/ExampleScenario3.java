/*
 * Runs one symmetric round trip against the service. main prepares the working directory, loads
 * properties, authenticates once and looks up the playground keys, then hands the client and key
 * set to runScenario. runScenario writes a UTF-8 text file and encrypts it to a ciphertext file
 * with the streaming file-pair call under the AES-GCM-256 key. It then decrypts that file into a
 * third file and compares the two texts. All three files sit under ExampleUtil.TEMP_DIR, so
 * prepareWorkingDir has to run before runScenario writes anything.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.nio.file.Path;
import java.util.Properties;

/**
 * Scenario 3 - symmetric AES-GCM-256 streaming encrypt/decrypt (file-pair API). The
 * {@code AES-GCM-256} key is resolved from the pre-provisioned playground keys.
 */
public final class ExampleScenario3 {
    private ExampleScenario3() {
        // Prevent instantiation
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 3 START =====");
        System.out.println(
                "Purpose :\n"
                        + "  * AES-256 symmetric streaming data-plane round-trip\n"
                        + "  * Demonstrates detached-JWE pipeline (encrypt -> decrypt) on a\n"
                        + "    pre-provisioned playground key\n"
                        + "Steps   :\n"
                        + "  1) Resolve pre-provisioned AES-GCM-256 key\n"
                        + "  2) Create sample payload\n"
                        + "  3) Encrypt payload (detached JWE)\n"
                        + "  4) Decrypt ciphertext\n"
                        + "  5) Validate integrity\n"
                        + "--------------------------------------------------------------");
        try {
            // Ensure temp directory exists
            ExampleUtil.prepareWorkingDir();

            // Load configuration and authenticate
            Properties config = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(config);
            // The key lookup takes the authenticated client, so it has to follow authenticate. An
            // exception from either step skips runScenario and lands in the catch below.
            ExamplePlaygroundKeys keys = ExamplePlaygroundKeys.from(config, sdk);

            // Run the scenario
            runScenario(sdk, keys);

        } catch (Exception e) {
            ExampleUtil.fatal("Scenario 3 failed", e);
        }

        // This line sits outside the try, so it also prints after a caught failure, unless fatal
        // never returns.
        System.out.println("===== SCENARIO 3 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys) throws Exception {
        // Create sample payload (plainPath)
        Path plainPath = ExampleUtil.TEMP_DIR.resolve("scenario3_plain.txt");
        FileIO.writeUtf8(plainPath, "Scenario-3 - AES-256 streaming encryption demo.");
        System.out.println("[1] Plaintext ready          -> " + plainPath.toAbsolutePath());

        // Resolve the pre-provisioned AES-GCM-256 key.
        String keyId = keys.kidForAlgorithm("AES-GCM-256");
        System.out.println("[2] Using pre-provisioned key -> kid = " + keyId);

        // Encrypt payload (encPath)
        Path encPath = ExampleUtil.TEMP_DIR.resolve("scenario3.enc");
        // The streaming call reads plainPath and writes encPath. The key id is passed only here,
        // because the decrypt call below receives just the two paths.
        EncryptResult encryptResult = sdk.encryptFileStream(keyId, plainPath, encPath);
        System.out.println("[3] Ciphertext written       -> " + encPath.toAbsolutePath());
        ExampleUtil.printEncryptMeta(encryptResult);

        // Decrypt ciphertext (decPath)
        Path decPath = ExampleUtil.TEMP_DIR.resolve("scenario3_dec.txt");
        DecryptResultMetadata decryptResult =
                sdk.decryptFileStream(encPath, decPath);
        System.out.println("[4] Decrypted file           -> " + decPath.toAbsolutePath());
        ExampleUtil.printDecryptMeta(decryptResult);

        // Validate integrity
        String originalText = FileIO.readUtf8(plainPath);
        String decryptedText = FileIO.readUtf8(decPath);
        // This is exact String equality, so any differing character, including a trailing newline,
        // reports a mismatch. The outcome is only printed and is never thrown.
        boolean match = originalText.equals(decryptedText);

        System.out.println(match
                ? "[5] Validation OK - plaintext matches."
                : "[5] WARNING - plaintext mismatch!");
    }
}
