package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * Scenario 18 — Composite hybrid keys.
 *
 * <p>Encrypts and decrypts a file with a pre-provisioned {@code COMPOSITE_KEM_COMBINE} key (a
 * post-quantum KEM combined with a classical key agreement), then signs and verifies it with a
 * pre-provisioned {@code COMPOSITE_SIGNATURE} key (a post-quantum and a classical signature over the
 * same data). Both keys are found among the playground keys by their key type, whatever their
 * algorithm.</p>
 *
 * <p><strong>Demonstrates:</strong></p>
 * <ul>
 *     <li>{@code encryptFile} / {@code decryptFile} with a composite KEM key</li>
 *     <li>{@code signFileCompact} / {@code verifySignature} with a composite signature key</li>
 *     <li>Validation of the recovered plaintext and of the signature</li>
 * </ul>
 *
 * <p><strong>Control-plane note:</strong> Scenario 18 uses pre-provisioned
 * playground keys only.</p>
 */
public final class ExampleScenario18 {

    private ExampleScenario18() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 18: COMPOSITE HYBRID KEYS =====");
        System.out.println("Purpose: Encrypt and sign with hybrid (post-quantum + classical) composite keys");
        System.out.println("Modes  : COMPOSITE_KEM_COMBINE encrypt/decrypt + COMPOSITE_SIGNATURE sign/verify");
        System.out.println("Keys   : pre-provisioned composite KEM key + composite signature key");
        System.out.println();

        try {
            ExampleUtil.prepareWorkingDir();

            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            ExamplePlaygroundKeys keys = ExamplePlaygroundKeys.from(props, sdk);

            runScenario(sdk, keys);

            System.out.println("===== SCENARIO 18 END =====");
        } catch (Exception e) {
            ExampleUtil.fatal("Scenario 18 failed", e);
        }
    }

    /**
     * Runs the steps in order. A failed check is printed, not thrown, so this method returns
     * normally even when the round trip did not succeed.
     */
    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys) throws Exception {
        // Step 1: Resolve the composite keys
        System.out.println("[Step 1/6] Resolving pre-provisioned composite keys...");
        KeyMetadata kem = compositeKey(sdk, keys, KeyMetadata::isCompositeKem, "COMPOSITE_KEM_COMBINE");
        System.out.println("           Composite KEM key      : " + kem.getKid() + " (" + kem.getAlg() + ")");
        KeyMetadata sig = compositeKey(sdk, keys, KeyMetadata::isCompositeSignature, "COMPOSITE_SIGNATURE");
        System.out.println("           Composite signature key: " + sig.getKid() + " (" + sig.getAlg() + ")");
        System.out.println();

        // Step 2: Create plaintext
        System.out.println("[Step 2/6] Creating plaintext...");
        Path plainPath = ExampleUtil.TEMP_DIR.resolve("scenario18_plain.txt");
        String originalText = "Scenario-18: composite hybrid keys (" + kem.getAlg() + " + " + sig.getAlg() + ").";
        FileIO.writeUtf8(plainPath, originalText);
        System.out.println("           File: " + plainPath.toAbsolutePath());
        System.out.println();

        // Step 3: Encrypt with the composite KEM key
        System.out.println("[Step 3/6] Encrypting with the composite KEM key (encryptFile)...");
        Path jwePath = ExampleUtil.TEMP_DIR.resolve("scenario18.jwe");
        EncryptResult encryptResult = sdk.encryptFile(kem.getKid(), plainPath, jwePath);
        System.out.println("           JWE written -> " + jwePath.toAbsolutePath());
        ExampleUtil.printEncryptMeta(encryptResult);
        System.out.println();

        // Step 4: Decrypt; the token names its key, so no kid is passed
        System.out.println("[Step 4/6] Decrypting (decryptFile)...");
        Path decPath = ExampleUtil.TEMP_DIR.resolve("scenario18_decrypted.txt");
        DecryptResultMetadata decryptResult = sdk.decryptFile(jwePath, decPath);
        System.out.println("           Decrypted file -> " + decPath.toAbsolutePath());
        ExampleUtil.printDecryptMeta(decryptResult);
        boolean plaintextMatches = originalText.equals(FileIO.readUtf8(decPath));
        System.out.println(plaintextMatches
                ? "           ✅ Plaintext matches original"
                : "           ❌ Plaintext does NOT match");
        System.out.println();

        // Step 5: Sign with the composite signature key
        System.out.println("[Step 5/6] Signing with the composite signature key (signFileCompact)...");
        Path jwsPath = ExampleUtil.TEMP_DIR.resolve("scenario18.jws");
        SignResult signResult = sdk.signFileCompact(sig.getKid(), plainPath, jwsPath);
        System.out.println("           JWS written -> " + jwsPath.toAbsolutePath());
        ExampleUtil.printSignMeta(signResult);
        System.out.println();

        // Step 6: Verify the composite signature
        System.out.println("[Step 6/6] Verifying the composite signature (verifySignature)...");
        VerifySignatureResult verifyResult = sdk.verifySignature(jwsPath);
        ExampleUtil.printVerifyMeta("COMPOSITE SIGNATURE", verifyResult);
        System.out.println();

        if (plaintextMatches && verifyResult.isValid()) {
            System.out.println("╔═══════════════════════════════════════════════════════════════╗");
            System.out.println("║               ✅ SCENARIO 18 SUCCESSFUL                        ║");
            System.out.println("║  Hybrid encryption and hybrid signature both round-tripped    ║");
            System.out.println("╚═══════════════════════════════════════════════════════════════╝");
        } else {
            System.out.println("❌ SCENARIO 18 FAILED - Validation errors detected");
        }
    }

    /**
     * The first listed playground key of the given composite kind; fails fast when the playground
     * has none.
     */
    private static KeyMetadata compositeKey(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys,
                                            Predicate<KeyMetadata> kind, String kty) throws Exception {
        for (String kid : keys.kids()) {
            KeyMetadata meta = sdk.getKeyMetadata(kid);
            if (meta != null && kind.test(meta)) {
                return meta;
            }
        }
        throw new IllegalStateException(
                "No pre-provisioned playground key of type '" + kty + "'. Available kids: " + keys.kids()
                        + ". Re-provision the demo-cli playground with a " + kty + " key.");
    }
}
