/*
 * Runs a sign-and-verify round trip. main prepares the working directory, configuration,
 * authentication and playground keys. runScenario then writes a short UTF-8 document, signs it
 * with signFileCompact under the ML-DSA-87 key into a compact JWS file, and passes that file to
 * verifySignature. The verdict from that single call drives both printed results; the document
 * itself is never read back or compared.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Scenario 6 - asymmetric ML-DSA-87 compact-JWS sign / verify. The {@code ML-DSA-87} key is resolved
 * from the pre-provisioned playground keys.
 */
public final class ExampleScenario6 {
    private ExampleScenario6() {
        // Prevent instantiation
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 6 START =====");
        System.out.println(
                "Purpose :\n"
                        + "  * ML-DSA-87 compact-JWS sign / verify helpers\n"
                        + "  * Non-streaming - token handled as text\n"
                        + "  * Operates on a pre-provisioned playground key\n"
                        + "Steps   :\n"
                        + "  1) Resolve pre-provisioned ML-DSA-87 key\n"
                        + "  2) Sign payload (compact JWS)\n"
                        + "  3) Verify signature\n"
                        + "  4) Validate integrity\n"
                        + "--------------------------------------------------------------");
        try {
            // Ensure temp directory exists
            ExampleUtil.prepareWorkingDir();

            // Load configuration and authenticate
            Properties config = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(config);
            // The key set is built from the authenticated client, so its position after
            // authenticate matters.
            ExamplePlaygroundKeys keys = ExamplePlaygroundKeys.from(config, sdk);

            // Run the scenario
            runScenario(sdk, keys);

        } catch (Exception e) {
            ExampleUtil.fatal("Scenario 6 failed", e);
        }

        // This line is printed after a caught failure as well, unless fatal never returns.
        System.out.println("===== SCENARIO 6 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys) throws Exception {
        // Create plaintext document (docPath)
        Path docPath = ExampleUtil.TEMP_DIR.resolve("scenario6_doc.txt");
        FileIO.writeUtf8(docPath, "Scenario-6 - ML-DSA-87 compact-JWS sign / verify demo.");
        System.out.println("[1] Document ready          -> " + docPath.toAbsolutePath());

        // Resolve the pre-provisioned ML-DSA-87 key.
        String keyId = keys.kidForAlgorithm("ML-DSA-87");
        System.out.println("[2] Using pre-provisioned key -> kid = " + keyId);

        // Sign payload (jwsPath)
        Path jwsPath = ExampleUtil.TEMP_DIR.resolve("scenario6.jws");
        // The JWS goes to its own file, and docPath is not touched again after being written.
        SignResult signResult = sdk.signFileCompact(keyId, docPath, jwsPath);
        System.out.println("[3] JWS written              -> " + jwsPath.toAbsolutePath());
        ExampleUtil.printSignMeta(signResult);

        // Verify signature
        VerifySignatureResult verifyResult = sdk.verifySignature(jwsPath);
        // MessageFormat renders the Boolean as true or false. verifySignature takes only the JWS
        // path, so no key id is supplied for verification.
        System.out.println(MessageFormat.format("[4] Signature valid?        : {0}", verifyResult.isValid()));
        // The metadata prints before the final verdict line. That line reuses isValid from this
        // same result instead of verifying a second time.
        ExampleUtil.printVerifyMeta(verifyResult);

        // Validate integrity
        System.out.println(verifyResult.isValid()
                ? "[5] SUCCESS - signature verified."
                : "[5] FAILURE - signature invalid.");
    }
}
