/*
 * Runs a file-based encrypt and decrypt round trip with a pre-provisioned key. main prepares the
 * working directory, loads the properties, authenticates, builds the playground key set from both,
 * and hands the SDK and keys to runScenario. runScenario writes a fixed UTF-8 plaintext into
 * ExampleUtil.TEMP_DIR, encrypts it to a ciphertext file under the kid mapped to ML-KEM-1024,
 * decrypts that file into a third file and compares the two texts. Any exception from setup or the
 * scenario is caught in main and passed to ExampleUtil.fatal with the scenario label.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.nio.file.Path;

/**
 * ExampleScenario10 – file-based compact JWE encrypt / decrypt with a
 * pre-provisioned ML-KEM-1024 key.
 *
 * <ul>
 *   <li>{@link AuthenticatedSdk#encryptFile}</li>
 *   <li>{@link AuthenticatedSdk#decryptFile}</li>
 * </ul>
 */
public final class ExampleScenario10 {

    /**
     * Only the static entry points are used, so the constructor is private and no instance is ever
     * made.
     */
    private ExampleScenario10() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 10 START =====");
        System.out.println("""
                           Purpose :
                             * Demonstrate Compact-JWE helpers with a pre-provisioned
                               ML-KEM-1024 key
                           Steps   :
                             1) Resolve pre-provisioned ML-KEM-1024 key
                             2) Encrypt payload (compact JWE)
                             3) Decrypt ciphertext
                             4) Validate integrity
                           --------------------------------------------------------------""");

        // The order matters: the properties feed authentication, and key resolution needs both the
        // properties and the authenticated SDK.
        try {
            ExampleUtil.prepareWorkingDir();
            var props = ExampleUtil.loadProperties();
            var sdk   = ExampleUtil.authenticate(props);
            runScenario(sdk, ExamplePlaygroundKeys.from(props, sdk));
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 10 failed", ex);
        }
        System.out.println("===== SCENARIO 10 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys)
            throws Exception {

        // All three files have fixed names inside TEMP_DIR, so each run writes over the files of
        // the one before.
        Path plain = ExampleUtil.TEMP_DIR.resolve("scenario10_plain.txt");
        Path jwe   = ExampleUtil.TEMP_DIR.resolve("scenario10_cipher.jwe");
        Path dec   = ExampleUtil.TEMP_DIR.resolve("scenario10_dec.txt");

        FileIO.writeUtf8(plain, "Scenario-10 - ML-KEM-1024 non-streaming encrypt / decrypt.");
        System.out.println("[1] Plaintext ready          -> " + plain.toAbsolutePath());

        // The kid is looked up by algorithm name, so this string must match the name used in the
        // playground key set; the encrypt call below uses this kid and writes the JWE file.
        String kid = keys.kidForAlgorithm("ML-KEM-1024");
        System.out.println("[2] Using pre-provisioned key -> kid = " + kid);

        // encrypt
        EncryptResult enc = sdk.encryptFile(kid, plain, jwe);
        System.out.println("[3] Ciphertext written       -> " + jwe.toAbsolutePath());
        ExampleUtil.printEncryptMeta(enc);

        // decrypt
        DecryptResultMetadata dm = sdk.decryptFile(jwe, dec);
        // The decrypt call is given only the ciphertext file and an output path, with no kid.
        System.out.println("[4] Decrypted file           -> " + dec.toAbsolutePath());
        ExampleUtil.printDecryptMeta(dm);

        // Both files are read back in full as UTF-8 and compared as strings. A mismatch only
        // prints FAILURE and throws nothing, so main still finishes normally.
        boolean ok = FileIO.readUtf8(plain).equals(FileIO.readUtf8(dec));
        System.out.println(ok ? "[5] SUCCESS - plaintext matches."
                : "[5] FAILURE - plaintext mismatch!");
    }
}
