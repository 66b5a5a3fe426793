/*
 * Signs a document file as a compact JWS with a pre-provisioned ML-DSA-87 key and verifies the
 * result. main runs the same setup as the other scenarios: working directory, properties,
 * authentication, then key resolution. It passes the SDK and keys to runScenario and sends any
 * exception to ExampleUtil.fatal. runScenario writes the document, resolves the kid by algorithm
 * name, signs the document into a JWS file, verifies that file and prints the metadata from both
 * steps.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.nio.file.Path;
import java.text.MessageFormat;

/**
 * ExampleScenario11 – file-based compact JWS sign / verify with a
 * pre-provisioned ML-DSA-87 key.
 *
 * <ul>
 *   <li>{@link AuthenticatedSdk#signFile}</li>
 *   <li>{@link AuthenticatedSdk#verifySignature(java.nio.file.Path)}</li>
 * </ul>
 */
public final class ExampleScenario11 {

    private ExampleScenario11() { }

    public static void main(String[] args) {

        System.out.println("===== SCENARIO 11 START =====");
        System.out.println("""
                           Purpose :
                             * Demonstrate Compact-JWS helpers with a pre-provisioned
                               ML-DSA-87 key
                           Steps   :
                             1) Resolve pre-provisioned ML-DSA-87 key
                             2) Sign payload (compact JWS)
                             3) Verify JWS and validate integrity
                           --------------------------------------------------------------""");

        try {
            ExampleUtil.prepareWorkingDir();

            var props = ExampleUtil.loadProperties();
            var sdk   = ExampleUtil.authenticate(props);
            runScenario(sdk, ExamplePlaygroundKeys.from(props, sdk));

        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 11 failed", ex);
        }
        System.out.println("===== SCENARIO 11 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys) throws Exception {

        // Fixed names in TEMP_DIR; the JWS output is replaced on every run.
        Path doc = ExampleUtil.TEMP_DIR.resolve("scenario11_doc.txt");
        Path jws = ExampleUtil.TEMP_DIR.resolve("scenario11.jws");

        FileIO.writeUtf8(doc, "Scenario-11 - ML-DSA-87 non-streaming sign / verify demo.");
        System.out.println("[1] Document ready          -> " + doc.toAbsolutePath());

        // The lookup is by algorithm name, so "ML-DSA-87" must be one of the names in the key set.
        String kid = keys.kidForAlgorithm("ML-DSA-87");
        System.out.println("[2] Using pre-provisioned key -> kid = " + kid);

        var signRes = sdk.signFile(kid, doc, jws);
        System.out.println("[3] JWS written             -> " + jws.toAbsolutePath());
        ExampleUtil.printSignMeta(signRes);

        // Verification is given only the JWS file, not doc. The result comes from the SDK's
        // verdict on that token alone.
        var verRes = sdk.verifySignature(jws);
        System.out.println(MessageFormat.format("[4] Signature valid?        -> {0}", verRes.isValid()));
        ExampleUtil.printVerifyMeta(verRes);

        // The outcome is only printed; a failed verification throws nothing.
        System.out.println(verRes.isValid()
                ? "[5] SUCCESS - JWS verified."
                : "[5] FAILURE - verification failed.");
    }
}
