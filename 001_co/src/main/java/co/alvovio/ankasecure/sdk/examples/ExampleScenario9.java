/*
 * Demonstrates changing the signature on a file. It writes a short text file, signs it as a
 * compact JWS with a source key and verifies that JWS, then asks the service to re-sign it with a
 * target key and verifies the new JWS. main clears the working directory, loads configuration,
 * authenticates and resolves the key ids. runScenario then performs the chain, with each call
 * reading the file the previous one wrote. A failure at any step is routed to ExampleUtil.fatal,
 * which ends the process.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.nio.file.Path;
import java.util.Properties;

/**
 * Scenario 9: Re-sign a Compact JWS from RSA-3072 to ML-DSA-87 (non-streaming helpers).
 *
 * <ul>
 *   <li>Uses the pre-provisioned granted cross-kid pair
 *       ({@code cli-resign2-source} / {@code cli-resign2-target})
 *   <li>Demonstrates {@code signFileCompact -> verifySignature
 *       -> resignFileCompact -> verifySignature}
 * </ul>
 */
public final class ExampleScenario9 {

    /**
     * These are fixed relative locations under TEMP_DIR, computed once at class load. They resolve
     * against the process working directory and are reused on every run.
     */
    private static final Path DATA_FILE = ExampleUtil.TEMP_DIR.resolve("scenario9_data.txt");
    private static final Path OLD_JWS = ExampleUtil.TEMP_DIR.resolve("scenario9_rsa.jws");
    private static final Path NEW_JWS = ExampleUtil.TEMP_DIR.resolve("scenario9_mldsa.jws");

    private ExampleScenario9() {
        // Utility class
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 9 START =====");
        System.out.println("""
                Purpose :
                  * Re-sign a Compact JWS from RSA-3072 to ML-DSA-87 (non-streaming helpers)
                  * Uses the pre-provisioned granted cross-kid pair
                    (cli-resign2-source / cli-resign2-target)
                  * Demonstrates signFileCompact -> verifySignature
                    -> resignFileCompact -> verifySignature
                Steps   :
                  1) Resolve granted RSA-3072 source + ML-DSA-87 target kids
                  2) Sign payload (compact JWS)
                  3) Verify RSA-based JWS
                  4) Re-sign payload on server
                  5) Verify ML-DSA JWS
                --------------------------------------------------------------""");

        try {
            // This must run before runScenario writes DATA_FILE, OLD_JWS and NEW_JWS, because
            // those names are the same on each run and the leftovers are removed here.
            ExampleUtil.prepareWorkingDir();

            Properties properties = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(properties);
            ExamplePlaygroundKeys keys = ExamplePlaygroundKeys.from(properties, sdk);

            runScenario(sdk, keys);
        } catch (Exception e) {
            ExampleUtil.fatal("Scenario 9 failed", e);
        }

        System.out.println("===== SCENARIO 9 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys) throws Exception {
        FileIO.writeUtf8(DATA_FILE,
                "Scenario-9 - bulk re-sign RSA-3072 -> ML-DSA-87.");
        System.out.println("[1] Data file               -> " + DATA_FILE.toAbsolutePath());

        String sourceKid = keys.requireKid("cli-resign2-source");
        String targetKid = keys.requireKid("cli-resign2-target");
        System.out.println("[2] Source kid (RSA-3072)    -> " + sourceKid);
        System.out.println("[2] Target kid (ML-DSA-87)   -> " + targetKid);

        // Produces the RSA-3072 compact JWS at OLD_JWS from DATA_FILE; that file is the input to
        // both the first verification and the re-sign.
        SignResult signResult = sdk.signFileCompact(sourceKid, DATA_FILE, OLD_JWS);
        System.out.println("[3] RSA-3072 JWS created    -> " + OLD_JWS.toAbsolutePath());
        ExampleUtil.printSignMeta("RSA-3072 SIGN", signResult);

        // The result of this first verification is printed but not checked, so the run continues
        // even if it reports the JWS as invalid.
        VerifySignatureResult verifyResult1 = sdk.verifySignature(OLD_JWS);
        ExampleUtil.printVerifyMeta("RSA-3072 VERIFY", verifyResult1);

        // Takes the target kid and the existing JWS rather than the original data file, and writes
        // the re-signed JWS to NEW_JWS.
        ResignResult resignResult = sdk.resignFileCompact(targetKid, OLD_JWS, NEW_JWS);
        System.out.println("[4] ML-DSA-87 JWS created   -> " + NEW_JWS.toAbsolutePath());
        ExampleUtil.printResignMeta(resignResult);

        VerifySignatureResult verifyResult2 = sdk.verifySignature(NEW_JWS);
        ExampleUtil.printVerifyMeta("ML-DSA-87 VERIFY", verifyResult2);

        // Success is decided only by the verification of NEW_JWS. The outcome is printed and never
        // turned into an exit status.
        System.out.println(
                verifyResult2.isValid() ? "[6] SUCCESS - new JWS is valid." : "[6] FAILURE - new JWS is INVALID.");
    }
}
