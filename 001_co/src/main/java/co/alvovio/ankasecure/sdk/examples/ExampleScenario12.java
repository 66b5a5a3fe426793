/*
 * Moves a detached signature from one key to another. The payload is stream-signed under a source
 * kid, the server re-signs it under a target kid, and the new signature is checked against the
 * same payload. main does the shared setup and error handling, then calls runScenario. runScenario
 * resolves both kids by their grant names rather than by algorithm, because the re-sign step needs
 * this specific source and target pair. The data file links the three SDK calls: it is signed,
 * then passed again with the old signature to re-sign, then passed with the new signature to
 * verify. It must therefore stay unchanged between steps.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * ExampleScenario12 – Streaming re-sign with the <code>cli-resign3-*</code> grants.
 *
 * <p>
 * This example:
 * <ol>
 *   <li>Uses the granted ML-DSA-65 source key from
 *       <code>cli-resign3-source</code></li>
 *   <li>Signs an input file via {@link AuthenticatedSdk#signFileStream}</li>
 *   <li>Re-signs the detached signature via {@link AuthenticatedSdk#resignFileStream} under
 *       the granted SLH-DSA-SHA2-128S target key from <code>cli-resign3-target</code></li>
 *   <li>Verifies the new SLH-DSA-SHA2-128S signature via {@link AuthenticatedSdk#verifySignatureStream}</li>
 * </ol>
 * </p>
 */
public final class ExampleScenario12 {

    private ExampleScenario12() { }

    public static void main(String[] args) {

        System.out.println("===== SCENARIO 12 START =====");
        System.out.println("""
                           Purpose :
                             * Migrate a detached ML-DSA-65 signature to SLH-DSA-SHA2-128S
                             * Uses the pre-provisioned granted cross-kid pair
                               (cli-resign3-source / cli-resign3-target)
                           Steps   :
                             1) Resolve granted ML-DSA-65 source + SLH-DSA-SHA2-128S target kids
                             2) Stream-sign payload under source
                             3) Re-sign on server
                             4) Verify SLH-DSA signature
                           --------------------------------------------------------------""");

        try {
            ExampleUtil.prepareWorkingDir();
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk, ExamplePlaygroundKeys.from(props, sdk));
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 12 failed", ex);
        }

        System.out.println("===== SCENARIO 12 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys) throws Exception {
        // data is the signed payload. sig1 receives the source-key signature and sig2 the
        // target-key one, both stored apart from the data.
        Path data  = ExampleUtil.TEMP_DIR.resolve("scenario12_data.txt");
        Path sig1  = ExampleUtil.TEMP_DIR.resolve("scenario12_mldsa.sig");
        Path sig2  = ExampleUtil.TEMP_DIR.resolve("scenario12_slhdsa.sig");

        FileIO.writeUtf8(data, "Scenario-12 - ML-DSA-65 -> SLH-DSA-SHA2-128S streaming re-sign demo.");
        System.out.println("[1] Data file ready          -> " + data.toAbsolutePath());

        // The kids are resolved by grant name, not by algorithm name, so both the
        // cli-resign3-source and cli-resign3-target entries must exist in the key set.
        String sourceKid = keys.requireKid("cli-resign3-source");
        String targetKid = keys.requireKid("cli-resign3-target");
        System.out.println("[2] Source kid (ML-DSA-65)            -> " + sourceKid);
        System.out.println("[2] Target kid (SLH-DSA-SHA2-128S)    -> " + targetKid);

        /* sign ---------------------------------------------------------- */
        var signRes = sdk.signFileStream(sourceKid, data, sig1);
        System.out.println("[3] ML-DSA signature stored  -> " + sig1.toAbsolutePath());
        // Signing must finish before re-signing, because resignFileStream reads sig1. The re-sign
        // call takes the old signature, the target kid, the original data and the output path, and
        // writes the new signature to sig2.
        ExampleUtil.printSignMeta(signRes);

        /* re-sign ------------------------------------------------------- */
        var resignRes = sdk.resignFileStream(sig1, targetKid, data, sig2);
        System.out.println("[4] New signature written    -> " + sig2.toAbsolutePath());
        ExampleUtil.printResignMeta(resignRes);

        /* verify -------------------------------------------------------- */
        var verRes = sdk.verifySignatureStream(data, sig2);
        // The verify call pairs the original data with sig2, so a valid result means the
        // target-key signature matches the unchanged payload.
        System.out.println(MessageFormat.format("[5] Signature valid?         -> {0}", verRes.isValid()));
        ExampleUtil.printVerifyMeta(verRes);

        // The result is only reported and nothing is thrown, so main ends normally either way.
        System.out.println(verRes.isValid()
                ? "[6] SUCCESS - SLH-DSA-SHA2-128S JWS verified."
                : "[6] FAILURE - verification failed.");
    }
}
