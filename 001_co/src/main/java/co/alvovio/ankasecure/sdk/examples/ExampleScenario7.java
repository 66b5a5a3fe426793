/*
 * Runs a symmetric round trip with the non-streaming file calls. main prepares the working
 * directory, configuration, authentication and playground keys. runScenario then writes a UTF-8
 * file and encrypts it with encryptFile under the AES-GCM-256 key into a compact JWE file. It
 * decrypts that file with decryptFile and compares the texts. It uses the same key type as the
 * streaming scenario 3, but with the whole token handled at once.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.nio.file.Path;
import java.util.Properties;

/**
 * Scenario 7 - symmetric AES-256 compact-JWE encryption. The {@code AES-GCM-256} key is resolved from
 * the pre-provisioned playground keys.
 */
public final class ExampleScenario7 {
    private ExampleScenario7() {
        // Prevent instantiation
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 7 START =====");
        System.out.println(
                "Purpose :\n"
                        + "  * AES-256 Compact-JWE encrypt / decrypt helpers\n"
                        + "  * Non-streaming - full token handled in memory\n"
                        + "  * Operates on a pre-provisioned playground key\n"
                        + "Steps   :\n"
                        + "  1) Resolve pre-provisioned AES-GCM-256 key\n"
                        + "  2) Create sample payload\n"
                        + "  3) Encrypt payload (compact JWE)\n"
                        + "  4) Decrypt ciphertext\n"
                        + "  5) Validate integrity\n"
                        + "--------------------------------------------------------------");
        try {
            // Ensure temp directory exists
            ExampleUtil.prepareWorkingDir();

            // Load configuration and authenticate
            Properties config = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(config);
            // The key set depends on the authenticated client, so it must follow authenticate.
            ExamplePlaygroundKeys keys = ExamplePlaygroundKeys.from(config, sdk);

            // Run the scenario
            runScenario(sdk, keys);

        } catch (Exception e) {
            ExampleUtil.fatal("Scenario 7 failed", e);
        }

        // This line is also reached after a caught failure, unless fatal does not return.
        System.out.println("===== SCENARIO 7 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys) throws Exception {
        // Create sample payload (plainPath)
        Path plainPath = ExampleUtil.TEMP_DIR.resolve("scenario7_plain.txt");
        // The text is fixed, so the final check compares exactly this sentence after it is written
        // and read back as UTF-8.
        FileIO.writeUtf8(plainPath, "Scenario-7 - AES-256 Compact-JWE encrypt / decrypt demo.");
        System.out.println("[1] Plaintext ready          -> " + plainPath.toAbsolutePath());

        // Resolve the pre-provisioned AES-GCM-256 key (used for both encrypt and decrypt).
        String keyId = keys.kidForAlgorithm("AES-GCM-256");
        System.out.println("[2] Using pre-provisioned key -> kid = " + keyId);

        // Encrypt payload (jwePath)
        Path jwePath = ExampleUtil.TEMP_DIR.resolve("scenario7.jwe");
        // The kid appears only here, because decryptFile below is given just the JWE path and the
        // output path.
        EncryptResult encryptResult = sdk.encryptFile(keyId, plainPath, jwePath);
        System.out.println("[3] Ciphertext stored         -> " + jwePath.toAbsolutePath());
        ExampleUtil.printEncryptMeta(encryptResult);

        // Decrypt ciphertext (decPath)
        Path decPath = ExampleUtil.TEMP_DIR.resolve("scenario7_dec.txt");
        // This call writes the recovered plaintext to decPath, which the check below reads back.
        DecryptResultMetadata decryptResult = sdk.decryptFile(jwePath, decPath);
        System.out.println("[4] Decrypted file            -> " + decPath.toAbsolutePath());
        ExampleUtil.printDecryptMeta(decryptResult);

        // Validate integrity
        String original = FileIO.readUtf8(plainPath);
        String recovered = FileIO.readUtf8(decPath);
        // This is exact string equality. The result is only printed as SUCCESS or FAILURE and does
        // not change how the method exits.
        boolean match = original.equals(recovered);

        System.out.println(match
                ? "[5] SUCCESS - plaintext matches."
                : "[5] FAILURE - plaintext mismatch.");
    }
}
