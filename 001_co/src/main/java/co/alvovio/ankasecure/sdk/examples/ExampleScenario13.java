/*
 * Chooses algorithms at run time instead of naming them. runScenario fetches the server's
 * supported-algorithm list and picks the first RECOMMENDED post-quantum signing entry at level 5.
 * It also picks the first such encryption entry at level 3, each needing both NIST and ENISA among
 * its standards. The algorithm names picked this way select the pre-provisioned kids. The kids
 * then drive a compact JWS sign and verify on a plaintext file, and a compact JWE encrypt and
 * decrypt of the same file, ending with a text comparison. The supports helper checks key
 * operations without regard to case. If either search finds nothing, the IllegalStateException it
 * throws reaches main's catch and is passed to ExampleUtil.fatal.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * ExampleScenario13 – PQC algorithm discovery followed by a compact JWS
 * sign / verify and a compact JWE encrypt / decrypt round-trip using
 * pre-provisioned keys for the discovered algorithms.
 */
public final class ExampleScenario13 {

    private ExampleScenario13() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 13 START =====");
        System.out.println("""
                Purpose :
                  * Discover PQC signing & encryption algorithms with strict filters.
                  * Resolve pre-provisioned keys for the discovered algorithms.
                  * Perform compact JWS sign/verify and compact JWE encrypt/decrypt.
                --------------------------------------------------------------""");
        try {
            ExampleUtil.prepareWorkingDir();
            var props = ExampleUtil.loadProperties();
            var sdk   = ExampleUtil.authenticate(props);
            runScenario(sdk, ExamplePlaygroundKeys.from(props, sdk));
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 13 failed", ex);
        }
        System.out.println("===== SCENARIO 13 END =====");
    }

    /**
     * Both searches use findFirst, so when several algorithms pass every filter, the one that
     * comes first in the server's list wins. The level check calls equals on Integer.valueOf(n),
     * so a null level, if returned, fails the filter instead of throwing. containsAll requires
     * both NIST and ENISA but allows other standards as well. For example, a level 5 signer with
     * standards {NIST} is skipped.
     */
    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys)
            throws Exception {

        /* ---------- (1) Dynamic algorithm discovery ------------------- */
        List<AlgorithmInfo> algs = sdk.getSupportedAlgorithms();

        /* --- signing algorithm: first RECOMMENDED, PQ, level 5 */
        AlgorithmInfo signAlg = algs.stream()
                .filter(a -> a.getStatus() == AlgorithmInfo.Status.RECOMMENDED)
                .filter(a -> a.getCategory() == AlgorithmInfo.Category.POST_QUANTUM)
                .filter(a -> Integer.valueOf(5).equals(a.getSecurityLevel()))
                .filter(a -> supports(a, "sign", "verify"))
                .filter(a -> a.getStandards().containsAll(Set.of("NIST", "ENISA")))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "No PQC signing algorithm level 5 (NIST & ENISA) found."));

        /* --- encryption algorithm: first RECOMMENDED, PQ, level 3 */
        AlgorithmInfo encAlg = algs.stream()
                .filter(a -> a.getStatus() == AlgorithmInfo.Status.RECOMMENDED)
                .filter(a -> a.getCategory() == AlgorithmInfo.Category.POST_QUANTUM)
                .filter(a -> Integer.valueOf(3).equals(a.getSecurityLevel()))
                .filter(a -> supports(a, "encrypt", "decrypt"))
                .filter(a -> a.getStandards().containsAll(Set.of("NIST", "ENISA")))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "No PQC encryption algorithm level 3 (NIST & ENISA) found."));

        // getAlg() is the name that later selects the kid, so these two lines show which keys the
        // run will need.
        System.out.println("[1] PQC signing algorithm    : " + signAlg.getAlg());
        System.out.println("[2] PQC encryption algorithm : " + encAlg.getAlg());

        /* ---------- (2) Prepare plaintext ----------------------------- */
        Path plain = ExampleUtil.TEMP_DIR.resolve("scenario13_plain.txt");
        FileIO.writeUtf8(plain,
                "Scenario 13 \u2013 PQC discovery smoke-test.");
        System.out.println("[3] Plaintext prepared       -> " + plain.toAbsolutePath());

        /* ---------- (3) Sign & verify --------------------------------- */
        String signKid = keys.kidForAlgorithm(signAlg.getAlg());
        // The kid follows whatever algorithm discovery returned, so the key set must hold a key
        // for that name. Otherwise kidForAlgorithm is where the run stops.
        System.out.printf("    * Using pre-provisioned key -> kid=%s, alg=%s%n", signKid, signAlg.getAlg());

        Path sigOut = ExampleUtil.TEMP_DIR.resolve("scenario13.jws");
        // A compact JWS is written, and the next step verifies it from the sigOut file alone.
        SignResult signRes  = sdk.signFileCompact(signKid, plain, sigOut);
        System.out.println("[4] JWS created              -> " + sigOut);
        ExampleUtil.printSignMeta(signRes);

        VerifySignatureResult verRes = sdk.verifySignature(sigOut);
        System.out.println("[5] JWS valid?               -> " + verRes.isValid());
        ExampleUtil.printVerifyMeta(verRes);

        /* ---------- (4) Encrypt & decrypt ----------------------------- */
        String encryptKid = keys.kidForAlgorithm(encAlg.getAlg());
        System.out.printf("    * Using pre-provisioned key -> kid=%s, alg=%s%n", encryptKid, encAlg.getAlg());

        Path enc = ExampleUtil.TEMP_DIR.resolve("scenario13.enc");
        // Encrypts the same plaintext file under the kid for the discovered encryption algorithm;
        // decryption below needs only the ciphertext file.
        EncryptResult encRes  = sdk.encryptFile(encryptKid, plain, enc);
        System.out.println("[6] JWE created              -> " + enc);
        ExampleUtil.printEncryptMeta(encRes);

        Path dec = ExampleUtil.TEMP_DIR.resolve("scenario13_dec.txt");
        DecryptResultMetadata decMeta = sdk.decryptFile(enc, dec);
        System.out.println("[7] Decrypted file           -> " + dec);
        ExampleUtil.printDecryptMeta(decMeta);

        /* ---------- (5) Verify round-trip integrity ------------------- */
        boolean equal = Objects.equals(
                FileIO.readUtf8(plain),
                FileIO.readUtf8(dec));
        // Objects.equals compares the two UTF-8 texts. The result only picks the printed message
        // and never throws.
        System.out.println(equal ? "[\u2714] SUCCESS \u2013 round-trip data matches." :
                "[\u2718] FAILURE \u2013 data mismatch!");
    }

    /**
     * Helper – true when **all** supplied operations are present
     * in {@link AlgorithmInfo#getKeyOps()}, ignoring case.
     */
    private static boolean supports(AlgorithmInfo info, String... ops) {
        // Lower-cases every key operation into a set. For example, key ops ["Sign", "Verify"] with
        // requested "sign" and "verify" gives true, while ["sign"] alone gives false.
        Set<String> have = info.getKeyOps().stream()
                .map(String::toLowerCase)
                .collect(Collectors.toSet());
        // Each requested operation is lower-cased too, and all must be present. With no operations
        // requested, allMatch returns true.
        return Stream.of(ops)
                .map(String::toLowerCase)
                .allMatch(have::contains);
    }
}
