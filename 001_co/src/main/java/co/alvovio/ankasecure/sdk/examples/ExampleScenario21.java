package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.DestinationExistsException;
import co.alvovio.ankasecure.sdk.exception.StreamIntegrityException;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Scenario 21 - Sign-Then-Encrypt Nested Operations {@code (STREAMING)}.
 *
 * <p>This example demonstrates a <strong>streaming</strong> nested sign-then-encrypt followed by
 * a streaming decrypt-then-verify on pre-provisioned playground keys (ML-DSA-65 for signing,
 * ML-KEM-768 for encryption).</p>
 *
 * <h2>Pattern: Sign-THEN-Encrypt (nested)</h2>
 * <ul>
 *   <li>{@code signThenEncryptFileStream(signKeyId, encKeyId, sourceFile, destinationFile)}
 *       signs the plaintext file and encrypts the resulting JWS (inner JWS, outer JWE), writing
 *       the nested artifact to {@code destinationFile}. For this streaming variant the artifact
 *       is the destination file, so {@code getJweToken()} is null.</li>
 *   <li>{@code decryptThenVerifyFileStream(encryptedFile, destinationFile)} decrypts the nested
 *       artifact, verifies the signature and writes the recovered plaintext to
 *       {@code destinationFile}. The returned {@link DecryptVerifyResult} carries the
 *       signature verdict via {@code isSignatureValid()}.</li>
 * </ul>
 *
 * <h2>Fail-closed integrity boundary</h2>
 * <p>Tampering the ciphertext is expected to make {@code decryptThenVerifyFileStream} reject the
 * operation with a typed {@link StreamIntegrityException}, with no plaintext persisted.</p>
 *
 * <h2>Overwrite guard</h2>
 * <p>By default an existing destination causes a {@link DestinationExistsException};
 * {@code withOverwrite()} opts in to overwriting the existing destination.</p>
 */
public final class ExampleScenario21 {
    /**
     * Scenario 21 keeps its own relative directory instead of ExampleUtil.TEMP_DIR, so its files
     * land under the current working directory.
     */
    private static final Path TEMP_DIR = Path.of("temp_files");

    private ExampleScenario21() {
        // Prevent instantiation
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 21: SIGN-THEN-ENCRYPT NESTED OPERATIONS (STREAMING) =====");
        System.out.println(
                "Purpose: Streaming authenticated encryption with a fail-closed end-of-stream verdict");
        System.out.println(
                "Pattern: Sign-THEN-encrypt (inner JWS encrypted), Decrypt-THEN-verify (two-verdict)");
        System.out.println(
                "Keys   : pre-provisioned ML-DSA-65 (sign) + ML-KEM-768 (encrypt)");
        System.out.println();

        try {
            // Ensure temp directory exists
            ExampleUtil.prepareWorkingDir();

            // Load configuration and authenticate once
            Properties config = ExampleUtil.loadProperties();
            // One authenticated session is shared by the key lookup and every operation below.
            AuthenticatedSdk sdk = ExampleUtil.authenticate(config);
            // Keys are resolved through the same session, so a failed lookup ends in the fatal
            // handler before any file is written.
            ExamplePlaygroundKeys playgroundKeys = ExamplePlaygroundKeys.from(config, sdk);

            // Run the scenario
            runScenario(sdk, playgroundKeys);

            System.out.println("===== SCENARIO 21 END =====");
        } catch (Exception e) {
            ExampleUtil.fatal("Scenario 21 failed", e);
        }
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys) throws Exception {
        // Step 1: Resolve pre-provisioned signing key
        System.out.println("[Step 1/6] Resolving pre-provisioned ML-DSA-65 signing key...");
        // Despite its name, this ID is only the signing key; the encryption key is resolved
        // separately below.
        String signEncryptKeyId = keys.kidForAlgorithm("ML-DSA-65");
        System.out.println("           Signing key ID: " + signEncryptKeyId);
        System.out.println();

        // Step 2: Resolve pre-provisioned encryption key
        System.out.println("[Step 2/6] Resolving pre-provisioned ML-KEM-768 encryption key...");
        String keyId = keys.kidForAlgorithm("ML-KEM-768");
        System.out.println("           Encryption key ID: " + keyId);
        System.out.println();

        // Step 3: Create plaintext message
        System.out.println("[Step 3/6] Creating plaintext message...");
        Path plainPath = TEMP_DIR.resolve("scenario21_plain.txt");
        String original = "Scenario-21: streaming sign-then-encrypt / decrypt-then-verify "
                + "with ML-DSA-65 + ML-KEM-768.";
        FileIO.writeUtf8(plainPath, original);
        System.out.println("           File: " + plainPath);
        System.out.println();

        // Step 4: Streaming sign-then-encrypt (signThenEncryptFileStream) -> nested file artifact
        System.out.println("[Step 4/6] Streaming sign-then-encrypt (signThenEncryptFileStream)...");
        Path nestedPath = TEMP_DIR.resolve("scenario21_nested.jwe");
        // Argument order matters: the signing key comes first and the encryption key second.
        SignEncryptResult signEncryptResult =
                sdk.signThenEncryptFileStream(signEncryptKeyId, keyId, plainPath, nestedPath);
        System.out.println("           Nested JWE(JWS) artifact: " + nestedPath);
        System.out.println("           (getJweToken() is null for the streaming variant — the artifact is the file)");
        ExampleUtil.printSignEncryptMeta(signEncryptResult);
        System.out.println();

        // Step 5: Streaming decrypt-then-verify (two-verdict) recovers the plaintext
        System.out.println("[Step 5/6] Streaming decrypt-then-verify (decryptThenVerifyFileStream)...");
        Path recoveredPath = TEMP_DIR.resolve("scenario21_recovered.txt");
        // This first decrypt must create recoveredPath, because step 6 relies on that file already
        // existing.
        DecryptVerifyResult dvResult = sdk.decryptThenVerifyFileStream(nestedPath, recoveredPath);
        ExampleUtil.printDecryptVerifyMeta(dvResult);
        String recovered = FileIO.readUtf8(recoveredPath);
        // Both the signature verdict and the plaintext comparison must pass.
        boolean verified = dvResult.isSignatureValid() && original.equals(recovered);
        if (verified) {
            System.out.println("           OK - VALID verdict: signature verified and plaintext matches original.");
        } else {
            System.out.println("           MISMATCH - recovered plaintext or signature did not match.");
        }
        System.out.println();

        // Step 6: Overwrite guard + fail-closed integrity guard
        System.out.println("[Step 6/6] Demonstrating overwrite protection and the fail-closed integrity guard...");

        // Default policy fails closed against the existing recovered file
        boolean overwriteProtected;
        // The same destination is reused on purpose. Only DestinationExistsException counts as
        // protection. A normal return records false, and any other exception propagates to main's
        // fatal handler.
        try {
            sdk.decryptThenVerifyFileStream(nestedPath, recoveredPath);
            overwriteProtected = false;
        } catch (DestinationExistsException e) {
            overwriteProtected = true;
        }
        System.out.println("           Default policy (FAIL_IF_EXISTS) protected the existing destination: " + overwriteProtected);

        // withOverwrite() opts in and promotes a fresh VALID result
        DecryptVerifyResult overwritten =
                sdk.withOverwrite().decryptThenVerifyFileStream(nestedPath, recoveredPath);
        // The file is read back after the call, so this checks the new contents, not just the
        // returned verdict.
        boolean overwriteAllowed = overwritten.isSignatureValid()
                && original.equals(FileIO.readUtf8(recoveredPath));
        System.out.println("           withOverwrite() promoted a fresh VALID result over the destination: " + overwriteAllowed);
        System.out.println();

        // Integrity guard: corrupt the ciphertext body so the end-of-stream verdict fails closed
        System.out.println("           Integrity guard: tampering the ciphertext must yield a fail-closed rejection.");
        Path tamperedPath = TEMP_DIR.resolve("scenario21_tampered.jwe");
        // Tampering a copy keeps nestedPath intact. REPLACE_EXISTING lets a rerun overwrite a copy
        // left by an earlier run.
        Files.copy(nestedPath, tamperedPath, StandardCopyOption.REPLACE_EXISTING);
        corruptCiphertextBody(tamperedPath);

        Path tamperedOutPath = TEMP_DIR.resolve("scenario21_tampered_out.txt");
        // Removing any leftover output makes noArtifact reflect only this run's decrypt.
        Files.deleteIfExists(tamperedOutPath);

        boolean integrityRejected;
        try {
            // withOverwrite() keeps a destination-exists check from being the cause of rejection,
            // so only the integrity outcome is measured.
            sdk.withOverwrite().decryptThenVerifyFileStream(tamperedPath, tamperedOutPath);
            integrityRejected = false;
        } catch (StreamIntegrityException e) {
            integrityRejected = true;
        }
        // This is checked after the rejected call; any partial plaintext left behind makes it
        // false.
        boolean noArtifact = !Files.exists(tamperedOutPath);
        System.out.println("           Fail-closed on tampered ciphertext (typed integrity rejection): " + integrityRejected);
        System.out.println("           No plaintext persisted for the INVALID verdict: " + noArtifact);
        System.out.println();

        // All five checks must hold. A failure only prints the message below and does not throw.
        boolean success = verified
                && overwriteProtected
                && overwriteAllowed
                && integrityRejected
                && noArtifact;

        if (success) {
            System.out.println("╔═══════════════════════════════════════════════════════════════╗");
            System.out.println("║               ✅ SCENARIO 21 SUCCESSFUL                        ║");
            System.out.println("║                                                               ║");
            System.out.println("║  Streaming nested ops complete:                               ║");
            System.out.println("║  • VALID round-trip (sign-then-encrypt / decrypt-then-verify) ║");
            System.out.println("║  • Overwrite protection (default guard + withOverwrite())     ║");
            System.out.println("║  • Fail-closed on tampered ciphertext (nothing persisted)     ║");
            System.out.println("╚═══════════════════════════════════════════════════════════════╝");
        } else {
            System.out.println("SCENARIO 21 did not meet every expected condition — review the steps above.");
        }
    }

    /**
     * Inverts up to 8 bytes starting at 60% of the file (never before byte 1), so the ciphertext
     * body is tampered.
     */
    private static void corruptCiphertextBody(Path tamperedPath) throws IOException {
        // Example: a 1000-byte file gives start 600 and end 608, so bytes 600 to 607 are inverted.
        // The cast truncates, and byte 0 is never touched.
        byte[] bytes = Files.readAllBytes(tamperedPath);
        int start = Math.max(1, (int) (bytes.length * 0.6));
        // For files of 0 or 1 bytes, end is not past start, so nothing is changed.
        int end = Math.min(bytes.length, start + 8);

        for (int i = start; i < end; i++) {
            // Bitwise NOT always changes a byte, because no byte equals its own complement, so
            // every byte in range really differs.
            bytes[i] = (byte) ~bytes[i];
        }

        Files.write(tamperedPath, bytes);
    }
}
