/*
 * Runs a streaming encrypt-then-decrypt round trip on a small text file with a pre-provisioned
 * ML-KEM-512 key. main loads settings, authenticates and builds an ExamplePlaygroundKeys resolver.
 * Any exception from setup or from runScenario is passed to ExampleUtil.fatal. runScenario writes
 * the plaintext, resolves the key, encrypts and decrypts through the SDK's file-stream calls, and
 * compares the two files as text.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.nio.file.Path;
import java.util.Properties;

/**
 * Scenario 1 - ML-KEM-512 encrypt / decrypt (STREAM).
 *
 * <pre>
 * Goal:
 *   • Prove the complete streaming pipeline using the ML-KEM-512 algorithm.
 *   • Demonstrate file encryption → decryption in streaming mode.
 *
 * Flow:
 *   1) Prepare small plaintext test file
 *   2) Resolve a pre-provisioned ML-KEM-512 playground key
 *   3) Encrypt via streaming SDK
 *   4) Decrypt ciphertext back to plaintext
 *   5) Assert integrity and echo metadata
 * </pre>
 */
public final class ExampleScenario1 {

    private ExampleScenario1() {}

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 1 START =====");
        System.out.println("""
                Purpose :
                  * End-to-end ML-KEM-512 data-plane round-trip in streaming mode
                  * Demonstrates detached-JWE pipeline (encrypt -> decrypt) on a
                    pre-provisioned playground key
                Steps   :
                  1) Resolve pre-provisioned ML-KEM-512 key
                  2) Encrypt payload (detached JWE)
                  3) Decrypt ciphertext
                  4) Validate integrity
                --------------------------------------------------------------""");
        try {
            // The order matters: the properties feed authenticate, and the resolver needs both the
            // properties and the authenticated SDK. from throws IllegalStateException when
            // ankasecure.demo.kids is missing or lists no ids.
            ExampleUtil.prepareWorkingDir();
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            ExamplePlaygroundKeys keys = ExamplePlaygroundKeys.from(props, sdk);
            runScenario(sdk, keys);
        } catch (Exception e) {
            // This catch covers setup and runScenario, including the IllegalStateException thrown
            // when no playground key matches.
            ExampleUtil.fatal("Scenario 1 failed", e);
        }
        System.out.println("===== SCENARIO 1 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys) throws Exception {

        /* 1. Source + destination paths -------------------------------------- */
        Path plainTxt  = ExampleUtil.TEMP_DIR.resolve("scenario1_plain.txt");
        Path encFile   = ExampleUtil.TEMP_DIR.resolve("scenario1.enc");
        Path decFile   = ExampleUtil.TEMP_DIR.resolve("scenario1.dec");
        // The fixed text is written to the same path on every run, replacing the file from the
        // last run.
        FileIO.writeUtf8(plainTxt, "Hello Scenario-1 - streaming encryption demo!");
        System.out.println("[1] Plaintext ready           -> " + plainTxt.toAbsolutePath());

        /* 2. Use the playground's pre-provisioned ML-KEM-512 key ----------------- */
        String keyId = keys.kidForAlgorithm("ML-KEM-512");
        // kidForAlgorithm goes through the configured kids in order, fetching and caching each
        // key's metadata. It returns the first kid whose alg equals "ML-KEM-512" ignoring case and
        // throws if none does.
        System.out.println("[2] Using pre-provisioned key -> kid = " + keyId);

        /* 3. Streaming encrypt ------------------------------------------------ */
        EncryptResult encReport = sdk.encryptFileStream(keyId, plainTxt, encFile);
        System.out.println("[3] Ciphertext written        -> " + encFile.toAbsolutePath());
        ExampleUtil.printEncryptMeta(encReport);

        /* 4. Streaming decrypt ------------------------------------------------ */
        DecryptResultMetadata decReport = sdk.decryptFileStream(encFile, decFile);
        // decryptFileStream receives only the two paths, not keyId; the decrypted text is written
        // to decFile.
        System.out.println("[4] Decrypted file            -> " + decFile.toAbsolutePath());
        ExampleUtil.printDecryptMeta(decReport);

        /* 5. Integrity check --------------------------------------------------- */
        String originalTxt = FileIO.readUtf8(plainTxt);
        // Both files are read back as UTF-8 and compared whole. A mismatch only prints a warning
        // and throws nothing, so a run with a mismatch still ends normally.
        String roundtripTxt = FileIO.readUtf8(decFile);
        System.out.println(originalTxt.equals(roundtripTxt)
                ? "[5] Validation OK - plaintext matches."
                : "[5] WARNING - plaintext mismatch!");
    }
}
