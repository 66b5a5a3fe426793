/*
 * Signs a small UTF-8 document with a pre-provisioned RSA-2048 key into a separate signature file
 * and then verifies it, both through streaming file-to-file calls. main prepares the working
 * directory, loads properties, authenticates and builds the key set before runScenario writes the
 * document, picks the key, signs, verifies and reports the verdict from isValid.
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
 * Scenario 2 - Signature workflow (streaming / file-to-file mode).
 *
 * <p>Signs a document using detached JWS format in streaming mode, then verifies
 * the signature.</p>
 *
 * <p><strong>Prerequisites:</strong></p>
 * <ul>
 *     <li>Pre-provisioned RSA-2048 key with {@code sign} operation enabled</li>
 *     <li>Document file to sign</li>
 * </ul>
 *
 * <p><strong>Demonstrates:</strong></p>
 * <ul>
 *     <li>Streaming detached-JWS signing via {@code signFileStream}</li>
 *     <li>Streaming signature verification via {@code verifySignatureStream}</li>
 * </ul>
 *
 * <p><strong>Control-plane note:</strong> Scenario 2 uses pre-provisioned
 * playground keys only.</p>
 */
public final class ExampleScenario2 {

    private ExampleScenario2() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 2 START =====");
        System.out.println("Purpose :\n" +
                "  * RSA-2048 streaming signature data-plane round-trip\n" +
                "  * Demonstrates detached-JWS pipeline (sign -> verify) on a\n" +
                "    pre-provisioned playground key\n" +
                "Steps   :\n" +
                "  1) Resolve pre-provisioned RSA-2048 key\n" +
                "  2) Create sample payload\n" +
                "  3) Sign payload (detached JWS)\n" +
                "  4) Verify signature\n" +
                "  5) Report result\n" +
                "--------------------------------------------------------------");

        try {
            ExampleUtil.prepareWorkingDir();
            Properties props = ExampleUtil.loadProperties();
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            ExamplePlaygroundKeys keys = ExamplePlaygroundKeys.from(props, sdk);
            runScenario(sdk, keys);
        } catch (Exception e) {
            ExampleUtil.fatal("Scenario 2 failed", e);
        }

        // Sits after the try/catch, so it prints after a normal run and also whenever control
        // returns from the catch.
        System.out.println("===== SCENARIO 2 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys) throws Exception {
        Path docPath = ExampleUtil.TEMP_DIR.resolve("scenario2_doc.txt");
        FileIO.writeUtf8(docPath, "Scenario-2 - RSA-2048 detached-JWS streaming sign & verify.");
        System.out.println("[1] Document ready          -> " + docPath.toAbsolutePath());

        // The lookup names both the algorithm and the "sign" operation.
        String kid = keys.kidForAlgorithmAndOp("RSA-2048", "sign");
        System.out.println("[2] Using pre-provisioned key -> kid = " + kid);

        Path sigPath = ExampleUtil.TEMP_DIR.resolve("scenario2.sig");
        // Detached signature: the document stays a separate file, so verification needs both
        // docPath and sigPath, and changing the document after signing makes the check fail.
        SignResult signResult = sdk.signFileStream(kid, docPath, sigPath);
        System.out.println("[3] File signed             -> " + sigPath.toAbsolutePath());
        ExampleUtil.printSignMeta(signResult);

        // No kid is passed; only the document and its signature file go in.
        VerifySignatureResult verifyResult = sdk.verifySignatureStream(docPath, sigPath);
        // {0} is filled with isValid, printed as true or false.
        System.out.println(MessageFormat.format("[4] Signature valid         : {0}", verifyResult.isValid()));
        ExampleUtil.printVerifyMeta(verifyResult);
        // The verdict rests only on isValid; a failed check prints a message without throwing.
        System.out.println(verifyResult.isValid()
                ? "SUCCESS - signature verified."
                : "FAILURE - signature verification failed.");
    }
}
