/*
 * Runs an end-to-end demo: it writes a short UTF-8 text file, encrypts it under one key,
 * re-encrypts the ciphertext to a second key, then decrypts the result and compares it with the
 * original. main clears the working directory, loads configuration, authenticates and resolves the
 * two key ids. It then hands the SDK and keys to runScenario, which feeds each step's output file
 * into the next call. Any exception ends the process through ExampleUtil.fatal, so the END banner
 * prints only after a run that did not throw.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.nio.file.Path;
import java.util.Properties;

/**
 * Scenario 8: Re-encrypt from ML-KEM-768 to ML-KEM-1024 (non-streaming helpers).
 *
 * <ul>
 *   <li>Uses the pre-provisioned granted cross-kid pair
 *       ({@code cli-reencrypt3-source} / {@code cli-reencrypt3-target})
 *   <li>Demonstrates {@code encryptFile -> reencryptFile -> decryptFile} APIs
 * </ul>
 */
public final class ExampleScenario8 {

    private ExampleScenario8() {
        // Utility class
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 8 START =====");
        System.out.println("""
                Purpose :
                  * Re-encrypt from ML-KEM-768 to ML-KEM-1024 (non-streaming helpers)
                  * Uses the pre-provisioned granted cross-kid pair
                    (cli-reencrypt3-source / cli-reencrypt3-target)
                  * Demonstrates encryptFile -> reencryptFile -> decryptFile APIs
                Steps   :
                  1) Resolve granted ML-KEM-768 source + ML-KEM-1024 target kids
                  2) Encrypt payload under source (auto-detected compact JWE)
                  3) Re-encrypt ciphertext to target
                  4) Decrypt KEM ciphertext under target
                  5) Validate integrity
                --------------------------------------------------------------""");

        try {
            // Clears leftovers from the previous run first, because every file name used in
            // runScenario is fixed and reused on each run.
            ExampleUtil.prepareWorkingDir();

            Properties properties = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(properties);
            // Key ids are resolved only after authentication, because the lookup is given the
            // authenticated SDK as well as the properties.
            ExamplePlaygroundKeys keys = ExamplePlaygroundKeys.from(properties, sdk);

            runScenario(sdk, keys);
        } catch (Exception e) {
            ExampleUtil.fatal("Scenario 8 failed", e);
        }

        System.out.println("===== SCENARIO 8 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys) throws Exception {
        Path plaintext = ExampleUtil.TEMP_DIR.resolve("scenario8_plain.txt");
        FileIO.writeUtf8(plaintext,
                "Scenario-8 - ML-KEM-768 -> ML-KEM-1024 bulk re-encrypt demo.");
        System.out.println("[1] Plaintext ready          -> " + plaintext.toAbsolutePath());

        // Both ids are resolved before any crypto call. The source id is used only for encryption
        // and the target id only for re-encryption.
        String sourceKid = keys.requireKid("cli-reencrypt3-source");
        String targetKid = keys.requireKid("cli-reencrypt3-target");
        System.out.println("[2] Source kid (ML-KEM-768)  -> " + sourceKid);
        System.out.println("[2] Target kid (ML-KEM-1024) -> " + targetKid);

        Path encOut = ExampleUtil.TEMP_DIR.resolve("scenario8_src.jwe");
        EncryptResult encResult = sdk.encryptFile(sourceKid, plaintext, encOut);
        System.out.println("[2] Ciphertext (ML-KEM-768)  -> " + encOut.toAbsolutePath());
        ExampleUtil.printEncryptMeta(encResult);

        Path reencOut = ExampleUtil.TEMP_DIR.resolve("scenario8_kem.jwe");
        // Only the target kid and the source ciphertext file are passed here; the source kid is
        // not given to this call.
        ReencryptResult reencResult = sdk.reencryptFile(targetKid, encOut, reencOut);
        System.out.println("[3] Ciphertext (ML-KEM-1024) -> " + reencOut.toAbsolutePath());
        ExampleUtil.printReencryptMeta(reencResult);

        Path decOut = ExampleUtil.TEMP_DIR.resolve("scenario8_dec.txt");
        // No kid is passed; the call receives only the re-encrypted file and the output path.
        DecryptResultMetadata decResult = sdk.decryptFile(reencOut, decOut);
        System.out.println("[4] Decrypted file           -> " + decOut.toAbsolutePath());
        ExampleUtil.printDecryptMeta(decResult);

        // Integrity is checked by reading both files back as UTF-8 strings and comparing them. A
        // mismatch is only printed and does not give the process a failing exit status.
        boolean match = FileIO.readUtf8(plaintext)
                .equals(FileIO.readUtf8(decOut));
        System.out.println(match ? "[5] SUCCESS - plaintext matches." : "[5] FAILURE - plaintext mismatch.");
    }
}
