/*
 * Runs an end-to-end signing demo against the SDK. It generates an XMSS key that may sign and
 * verify, then writes a 1 MiB zero-filled payload under ExampleUtil.TEMP_DIR. It signs that file
 * into a separate signature file, verifies the payload against that file, and prints the outcome
 * and metadata. main creates TEMP_DIR before runScenario because both file paths resolve inside
 * it. Any exception from setup or from the scenario goes to ExampleUtil.fatal, and the END line is
 * printed after the try block.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AnkaSecureSdk;
import co.alvovio.ankasecure.sdk.model.GenerateKeySpec;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class ExampleScenario22 {

    /**
     * The millisecond suffix gives each run a new kid, so repeated runs do not reuse an existing
     * key id; two runs in the same millisecond would produce the same kid.
     */
    private static final String SIGN_KID = "scenario22_XMSS_" + System.currentTimeMillis();
    private static final Path LARGE_PAYLOAD = ExampleUtil.TEMP_DIR.resolve("scenario22_payload.bin");
    private static final Path DETACHED_SIG = ExampleUtil.TEMP_DIR.resolve("scenario22_payload.sig");

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 22 START =====");
        System.out.println("""
                Purpose :
                  * Generate an XMSS sign/verify key-pair.
                  * Create and sign a 1 MB payload as a detached JWS.
                  * Verify the detached signature in streaming mode.
                Steps   :
                  1) Generate XMSS key
                  2) Create dummy payload
                  3) Sign payload (detached JWS)
                  4) Verify signature stream
                --------------------------------------------------------------""");
        try {
            Files.createDirectories(ExampleUtil.TEMP_DIR);
            runScenario(ExampleUtil.authenticate(ExampleUtil.loadProperties()));
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 22 failed", ex);
        }
        System.out.println("===== SCENARIO 22 END =====");
    }

    /**
     * Each step uses the output of the one before it: the kid from step 1 signs the file from step
     * 2, and step 4 reads the signature file from step 3.
     */
    private static void runScenario(AnkaSecureSdk sdk) throws IOException {
        sdk.generateKey(new GenerateKeySpec()
                .setKid(SIGN_KID)
                .setKty("XMSS")
                .setAlg("XMSS")
                .setKeyOps(List.of("sign", "verify")));
        System.out.println("[1] XMSS key generated      -> kid = " + SIGN_KID);

        // Java zero-fills new arrays, so this is 1024 * 1024 = 1,048,576 zero bytes.
        byte[] oneMeg = new byte[1024 * 1024];
        FileIO.writeBytes(LARGE_PAYLOAD, oneMeg);
        System.out.println("[2] Payload created         -> " + LARGE_PAYLOAD);

        // The SDK reads the payload from its path and writes the signature to DETACHED_SIG, so the
        // signature file holds no copy of the payload.
        SignResult sign = sdk.signFileStream(SIGN_KID, LARGE_PAYLOAD, DETACHED_SIG);
        System.out.println("[3] Detached JWS written    -> " + DETACHED_SIG);
        ExampleUtil.printSignMeta(sign);

        // No kid is passed here, only the same payload path and the signature file written in step
        // 3.
        VerifySignatureResult verify = sdk.verifySignatureStream(LARGE_PAYLOAD, DETACHED_SIG);
        System.out.println("[4] Signature valid?        -> " + verify.isValid());
        ExampleUtil.printVerifyMeta(verify);
    }

    private ExampleScenario22() {
    }
}
