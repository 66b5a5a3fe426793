/*
 * Runs an asymmetric round trip with the non-streaming file calls. main prepares the working
 * directory, loads properties, authenticates and builds the playground key set. runScenario then
 * writes a short UTF-8 file and encrypts it with encryptFile under the ML-KEM-512 key into a
 * compact JWE file. It decrypts that file with decryptFile into a third file and compares the two
 * texts. Unlike the streaming scenarios, the whole token is handled at once.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.nio.file.Path;
import java.util.Properties;

/**
 * Scenario 5 - asymmetric ML-KEM-512 compact-JWE encryption. The {@code ML-KEM-512} key is resolved
 * from the pre-provisioned playground keys.
 */
public final class ExampleScenario5 {
    private ExampleScenario5() {
        // Prevent instantiation
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 5 START =====");
        System.out.println(
                "Purpose :\n"
                        + "  * ML-KEM-512 compact-JWE encrypt / decrypt helpers\n"
                        + "  * Non-streaming - full token handled in memory\n"
                        + "  * Operates on a pre-provisioned playground key\n"
                        + "Steps   :\n"
                        + "  1) Resolve pre-provisioned ML-KEM-512 key\n"
                        + "  2) Encrypt payload (compact JWE)\n"
                        + "  3) Decrypt ciphertext\n"
                        + "  4) Validate integrity\n"
                        + "--------------------------------------------------------------");
        try {
            // Ensure temp directory exists
            ExampleUtil.prepareWorkingDir();

            // Load configuration and authenticate
            Properties config = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(config);
            // The key set needs the authenticated client, so it follows authenticate. Any
            // exception from these setup steps skips runScenario.
            ExamplePlaygroundKeys keys = ExamplePlaygroundKeys.from(config, sdk);

            // Run the scenario
            runScenario(sdk, keys);

        } catch (Exception e) {
            ExampleUtil.fatal("Scenario 5 failed", e);
        }

        // This line sits outside the try, so it also prints after a caught failure, unless fatal
        // ends the process.
        System.out.println("===== SCENARIO 5 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys) throws Exception {
        // Create plaintext (plainPath)
        Path plainPath = ExampleUtil.TEMP_DIR.resolve("scenario5_plain.txt");
        FileIO.writeUtf8(plainPath, "Scenario-5 - ML-KEM-512 compact-JWE encryption demo.");
        System.out.println("[1] Plaintext ready          -> " + plainPath.toAbsolutePath());

        // Resolve the pre-provisioned ML-KEM-512 key.
        String keyId = keys.kidForAlgorithm("ML-KEM-512");
        System.out.println("[2] Using pre-provisioned key -> kid = " + keyId);

        // Encrypt payload (jwePath)
        Path jwePath = ExampleUtil.TEMP_DIR.resolve("scenario5.cipher.jwe");
        // The public-key kid is given only at encryption. decryptFile below receives just the
        // input and output paths.
        EncryptResult encryptResult = sdk.encryptFile(keyId, plainPath, jwePath);
        System.out.println("[3] Ciphertext written       -> " + jwePath.toAbsolutePath());
        ExampleUtil.printEncryptMeta(encryptResult);

        // Decrypt ciphertext (decPath)
        Path decPath = ExampleUtil.TEMP_DIR.resolve("scenario5_decrypted.txt");
        // decPath receives the recovered plaintext, which the check below reads back.
        DecryptResultMetadata decryptResult = sdk.decryptFile(jwePath, decPath);
        System.out.println("[4] Decrypted file           -> " + decPath.toAbsolutePath());
        ExampleUtil.printDecryptMeta(decryptResult);

        // Validate integrity
        String original = FileIO.readUtf8(plainPath);
        String recovered = FileIO.readUtf8(decPath);
        // This is an exact string comparison of the two files. A mismatch is printed as a warning,
        // and the method still returns normally.
        boolean match = original.equals(recovered);

        System.out.println(match
                ? "[5] Validation OK - plaintext matches."
                : "[5] WARNING - plaintext mismatch!");
    }
}
