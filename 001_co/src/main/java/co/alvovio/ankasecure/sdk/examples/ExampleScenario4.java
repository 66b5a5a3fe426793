/*
 * Runs a cross-algorithm re-encryption chain. main sets up the working directory, configuration,
 * authentication and playground keys, then runScenario takes a 1 MiB binary file through three
 * more files in ExampleUtil.TEMP_DIR. It encrypts the file under the kid named
 * cli-reencrypt2-source and re-encrypts that ciphertext file to the kid named
 * cli-reencrypt2-target. It then decrypts the result and compares the bytes with the original as
 * streams. Each SDK call reads the file the previous one wrote, so the three calls must keep this
 * order.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Scenario 4 - cross-algorithm RSA-3072 -> ML-KEM-768 streaming re-encryption. Uses the pre-provisioned
 * granted {@code cli-reencrypt2-source} / {@code cli-reencrypt2-target} kid pair.
 */
public final class ExampleScenario4 {
    private ExampleScenario4() {
        // Prevent instantiation
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 4 START =====");
        System.out.println(
                "Purpose :\n"
                        + "  * RSA-3072 -> ML-KEM-768 streaming re-encryption\n"
                        + "  * Uses the pre-provisioned granted cross-kid pair\n"
                        + "    (cli-reencrypt2-source / cli-reencrypt2-target)\n"
                        + "  * Demonstrates detached-JWE pipeline (encrypt -> re-encrypt -> decrypt)\n"
                        + "Steps   :\n"
                        + "  1) Resolve granted RSA-3072 source + ML-KEM-768 target kids\n"
                        + "  2) Create dummy payload\n"
                        + "  3) Encrypt payload under source (detached JWE)\n"
                        + "  4) Re-encrypt ciphertext stream to target\n"
                        + "  5) Decrypt KEM ciphertext under target\n"
                        + "  6) Validate integrity\n"
                        + "--------------------------------------------------------------");
        try {
            // Ensure temp directory exists
            ExampleUtil.prepareWorkingDir();

            // Load configuration and authenticate
            Properties config = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(config);
            // The key set is built from the authenticated client, so it must come after
            // authenticate. The two kids used later are looked up in it by name.
            ExamplePlaygroundKeys keys = ExamplePlaygroundKeys.from(config, sdk);

            // Run the scenario
            runScenario(sdk, keys);

        } catch (Exception e) {
            ExampleUtil.fatal("Scenario 4 failed", e);
        }

        // This line sits after the catch, so it also prints after a caught failure, unless fatal
        // does not return.
        System.out.println("===== SCENARIO 4 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys) throws Exception {
        // Create dummy payload (plainPath)
        Path plainPath = ExampleUtil.TEMP_DIR.resolve("scenario4_plain_large.bin");
        // A new Java byte array is zero-filled, so the payload is 1 * 1024 * 1024 = 1,048,576 zero
        // bytes. Because the content is binary, the check at the end compares streams instead of
        // UTF-8 strings.
        FileIO.writeBytes(plainPath, new byte[1 * 1024 * 1024]);
        System.out.println("[1] Plaintext ready          -> " + plainPath.toAbsolutePath());

        // Resolve the pre-provisioned cross-algorithm pair.
        String rsaKeyId = keys.requireKid("cli-reencrypt2-source");
        // Both kids are resolved by fixed names rather than by algorithm. The RSA-3072 /
        // ML-KEM-768 labels printed below therefore depend on how those named keys are set up, not
        // on this code.
        String reencKeyId = keys.requireKid("cli-reencrypt2-target");
        System.out.println("[2] Source kid (RSA-3072)    -> " + rsaKeyId);
        System.out.println("[2] Target kid (ML-KEM-768)  -> " + reencKeyId);

        // Encrypt payload under source (rsaPath)
        Path rsaPath = ExampleUtil.TEMP_DIR.resolve("scenario4_rsa_large.enc");
        EncryptResult encryptResult = sdk.encryptFileStream(rsaKeyId, plainPath, rsaPath);
        System.out.println("[3] RSA ciphertext written   -> " + rsaPath.toAbsolutePath());
        ExampleUtil.printEncryptMeta(encryptResult);

        // Re-encrypt ciphertext stream to target (kemPath)
        Path kemPath = ExampleUtil.TEMP_DIR.resolve("scenario4_kem_large.enc");
        // Only the target kid is passed, and the second argument is null. The input is the step-3
        // ciphertext file, not the plaintext.
        ReencryptResult reencryptResult = sdk.reencryptFileStream(reencKeyId, null, rsaPath, kemPath);
        System.out.println("[4] Re-encrypted file        -> " + kemPath.toAbsolutePath());
        ExampleUtil.printReencryptMeta(reencryptResult);

        // Decrypt KEM ciphertext under target (decPath)
        Path decPath = ExampleUtil.TEMP_DIR.resolve("scenario4_large_decrypted.bin");
        DecryptResultMetadata decryptResult = sdk.decryptFileStream(kemPath, decPath);
        System.out.println("[5] Decrypted file          -> " + decPath.toAbsolutePath());
        ExampleUtil.printDecryptMeta(decryptResult);

        // Validate integrity
        try (InputStream originalStream = Files.newInputStream(plainPath);
             InputStream decryptedStream = Files.newInputStream(decPath)) {

            // Both streams are opened in the try-with-resources header, so they close when the
            // block ends, whether streamsAreEqual returns or throws.
            boolean match = ExampleUtil.streamsAreEqual(originalStream, decryptedStream);

            System.out.println(match
                    ? "[6] Validation OK - plaintext matches."
                    : "[6] WARNING - plaintext mismatch!");
        }
    }
}
