/*
 * Runs a sign-then-encrypt round trip through the authenticated SDK and checks the result on the
 * console. main loads properties, authenticates, builds the playground key set, then hands the SDK
 * and keys to runScenario. runScenario writes a fixed UTF-8 message under temp_files, turns it
 * into a nested compact file with the ML-DSA-65 and ML-KEM-768 key ids, and reverses that into a
 * second file. Success needs both the signature flag from the decrypt result and an exact string
 * match between original and recovered text. Any exception from setup or the steps goes to
 * ExampleUtil.fatal.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.nio.file.Path;
import java.util.Properties;

/**
 * Scenario 17 — Authenticated encryption (sign-then-encrypt).
 *
 * <p>Creates a sign-then-encrypt nested envelope using the compact routes:
 * the plaintext is signed with a pre-provisioned ML-DSA-65 key and then
 * encrypted with a pre-provisioned ML-KEM-768 key. Then demonstrates the
 * reverse: decrypt-then-verify to recover the plaintext and validate the
 * signature.</p>
 *
 * <p><strong>Prerequisites:</strong></p>
 * <ul>
 *     <li>Pre-provisioned ML-DSA-65 key for signing</li>
 *     <li>Pre-provisioned ML-KEM-768 key for encryption</li>
 *     <li>Plaintext message to protect</li>
 * </ul>
 *
 * <p><strong>Why sign-then-encrypt?</strong></p>
 * <ul>
 *     <li>Prevents signature stripping attacks (signature is encrypted)</li>
 *     <li>Authenticity verified before exposing content</li>
 * </ul>
 *
 * <p><strong>Demonstrates:</strong></p>
 * <ul>
 *     <li>Sign-then-encrypt via {@code signThenEncryptFileCompact}</li>
 *     <li>Decrypt-then-verify via {@code decryptThenVerifyFileCompact}</li>
 *     <li>Signature validation</li>
 *     <li>Validation of recovered plaintext</li>
 * </ul>
 *
 * <p><strong>Control-plane note:</strong> Scenario 17 uses pre-provisioned
 * playground keys only.</p>
 */
public final class ExampleScenario17 {

    /**
     * Relative path, so every file of this scenario lands under the process working directory;
     * main calls ExampleUtil.prepareWorkingDir before runScenario writes here.
     */
    private static final Path TEMP_DIR = Path.of("temp_files");

    /**
     * Only the static entry point is used, so the class cannot be instantiated.
     */
    private ExampleScenario17() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 17: SIGN-THEN-ENCRYPT NESTED OPERATIONS (COMPACT) =====");
        System.out.println("Purpose: Demonstrate authenticated encryption workflow with post-quantum algorithms");
        System.out.println("Pattern: Sign-THEN-encrypt (recommended), Decrypt-THEN-verify");
        System.out.println("Keys   : pre-provisioned ML-DSA-65 (sign) + ML-KEM-768 (encrypt)");
        System.out.println();

        try {
            // Runs first so directory setup happens before any path under TEMP_DIR is written in
            // step 3.
            ExampleUtil.prepareWorkingDir();

            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            // Built from the same properties and SDK as authentication; runScenario only reads key
            // ids from it by algorithm name.
            ExamplePlaygroundKeys keys = ExamplePlaygroundKeys.from(props, sdk);

            runScenario(sdk, keys);

            System.out.println("===== SCENARIO 17 END =====");
        } catch (Exception e) {
            // Catches any Exception from setup or from the seven steps, so the END banner is
            // printed only when everything returned normally.
            ExampleUtil.fatal("Scenario 17 failed", e);
        }
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys)
            throws Exception {

        // Declared up front and filled in step order; each later step reads values set by earlier
        // ones, so steps cannot be reordered freely.
        String signingKid;
        String encryptionKid;
        Path plainPath;
        String originalText;
        Path encryptedPath;
        SignEncryptResult signThenEncryptResult;
        Path recoveredPath;
        DecryptVerifyResult decryptVerifyResult;
        String recoveredText;
        boolean signatureValid;
        boolean plaintextMatches;

        // Step 1: Resolve pre-provisioned signing key
        System.out.println("[Step 1/7] Resolving pre-provisioned ML-DSA-65 signing key...");
        // Looked up by algorithm name alone; the string must match the name the key set uses for
        // the signing key.
        signingKid = keys.kidForAlgorithm("ML-DSA-65");
        System.out.println("           Signing key ID: " + signingKid);
        System.out.println();

        // Step 2: Resolve pre-provisioned encryption key
        System.out.println("[Step 2/7] Resolving pre-provisioned ML-KEM-768 encryption key...");
        encryptionKid = keys.kidForAlgorithm("ML-KEM-768");
        System.out.println("           Encryption key ID: " + encryptionKid);
        System.out.println();

        // Step 3: Create plaintext message
        System.out.println("[Step 3/7] Creating plaintext message...");
        plainPath = TEMP_DIR.resolve("scenario17_plain.txt");
        // Kept in a variable so step 7 can compare the decrypted file against exactly this text.
        originalText = "Scenario-17: Sign-then-encrypt nested operations with ML-DSA-65 + ML-KEM-768.";

        // Written as UTF-8 and read back with readUtf8 in step 7, so the comparison is between
        // decoded strings rather than raw bytes.
        FileIO.writeUtf8(plainPath, originalText);
        System.out.println("           File: " + plainPath);
        System.out.println("           Message: \"" + originalText + "\"");
        System.out.println();

        // Step 4: Sign-then-encrypt operation (compact)
        System.out.println("[Step 4/7] Performing sign-then-encrypt operation...");
        System.out.println("           Why this order? Sign-THEN-encrypt prevents signature stripping attacks");
        System.out.println("           and ensures authenticity is verified before content exposure.");
        System.out.println();

        encryptedPath = TEMP_DIR.resolve("scenario17_nested.jwe");
        // Argument order is signing kid, encryption kid, input, output; swapping the two kids
        // would hand each key to the other operation.
        signThenEncryptResult = sdk.signThenEncryptFileCompact(
                signingKid,
                encryptionKid,
                plainPath,
                encryptedPath
        );

        System.out.println("           Output file: " + encryptedPath);
        ExampleUtil.printSignEncryptMeta(signThenEncryptResult);
        System.out.println();

        // Step 5: Decrypt-then-verify operation (compact)
        System.out.println("[Step 5/7] Performing decrypt-then-verify operation...");
        System.out.println("           Reversing the process: decrypt outer layer, then verify inner signature");
        System.out.println();

        recoveredPath = TEMP_DIR.resolve("scenario17_recovered.txt");
        // Unlike step 4, no key ids are passed here, only the nested file from step 4 and the path
        // for the recovered plaintext.
        decryptVerifyResult = sdk.decryptThenVerifyFileCompact(
                encryptedPath,
                recoveredPath
        );

        System.out.println("           Output file: " + recoveredPath);
        ExampleUtil.printDecryptVerifyMeta(decryptVerifyResult);
        System.out.println();

        // Step 6: Validate signature
        System.out.println("[Step 6/7] Validating signature...");
        // Taken from the decrypt result; an invalid signature only prints a warning and execution
        // still goes on to step 7.
        signatureValid = decryptVerifyResult.isSignatureValid();
        if (signatureValid) {
            System.out.println("           ✅ Signature is VALID");
            System.out.println("           Authenticity confirmed: Message was signed by " + signingKid);
        } else {
            System.out.println("           ❌ Signature is INVALID");
            System.out.println("           WARNING: Message may have been tampered with!");
        }
        System.out.println();

        // Step 7: Validate recovered plaintext
        System.out.println("[Step 7/7] Validating plaintext recovery...");
        // Reads the file written by step 5, not the step 3 input, so a match shows the round trip
        // restored the content.
        recoveredText = FileIO.readUtf8(recoveredPath);
        // Called on originalText, so a null recoveredText gives false instead of an exception; any
        // extra character, such as a trailing newline, also gives false.
        plaintextMatches = originalText.equals(recoveredText);

        if (plaintextMatches) {
            System.out.println("           ✅ Plaintext matches original");
            System.out.println("           Confidentiality confirmed: Message correctly recovered");
        } else {
            System.out.println("           ❌ Plaintext does NOT match");
            System.out.println("           Expected: \"" + originalText + "\"");
            System.out.println("           Got:      \"" + recoveredText + "\"");
        }
        System.out.println();

        // Both checks must pass; if either fails only one failure line is printed and nothing is
        // thrown, so main still prints the END banner.
        if (signatureValid && plaintextMatches) {
            System.out.println("╔═══════════════════════════════════════════════════════════════╗");
            System.out.println("║               ✅ SCENARIO 17 SUCCESSFUL                        ║");
            System.out.println("║                                                               ║");
            System.out.println("║  Authenticated encryption complete:                           ║");
            System.out.println("║  • Authenticity: Signature verified (ML-DSA-65)               ║");
            System.out.println("║  • Confidentiality: Content decrypted (ML-KEM-768)            ║");
            System.out.println("║  • Integrity: Plaintext matches original                      ║");
            System.out.println("╚═══════════════════════════════════════════════════════════════╝");
        } else {
            System.out.println("❌ SCENARIO 17 FAILED - Validation errors detected");
        }
    }
}
