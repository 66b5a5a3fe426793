/*
 * Signs a 1 MB file as a detached JWS in streaming mode with a pre-provisioned XMSS key, then
 * verifies it from the same file. The payload and signature paths are static constants resolved
 * from ExampleUtil.TEMP_DIR. main prepares that directory, loads properties, authenticates and
 * passes the SDK and key set to runScenario. runScenario resolves the kid by algorithm name,
 * writes the payload, signs it into the signature file, and verifies the pair with the streaming
 * call. Its only output is the verification verdict and metadata; no SUCCESS or FAILURE line
 * follows.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.util.FileIO;

import java.nio.file.Path;

/**
 * ExampleScenario16 – Signs a large (1 MB) payload as a detached JWS with a
 * pre-provisioned XMSS key and verifies the signature in streaming mode.
 */
public final class ExampleScenario16 {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private ExampleScenario16() { }

    /**
     * These paths are resolved once, when the class is initialized, from ExampleUtil.TEMP_DIR.
     * They are fixed for the whole run and replaced by each new run.
     */
    private static final Path LARGE_PAYLOAD = ExampleUtil.TEMP_DIR.resolve(
            "scenario16_payload.bin");
    private static final Path DETACHED_SIG = ExampleUtil.TEMP_DIR.resolve(
            "scenario16_payload.sig");

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 16 START =====");
        System.out.println("""
                           Purpose :
                             * Resolve a pre-provisioned XMSS sign/verify key.
                             * Create and sign a 1 MB payload as a detached JWS.
                             * Verify the detached signature in streaming mode.
                           Steps   :
                             1) Resolve pre-provisioned XMSS key
                             2) Create dummy payload
                             3) Sign payload (detached JWS)
                             4) Verify signature stream
                           --------------------------------------------------------------""");
        try {
            // The directory must exist, without the outputs of an earlier run, before the payload
            // is written.
            ExampleUtil.prepareWorkingDir();
            // Authentication comes after directory preparation, and both come before runScenario,
            // which needs the SDK and the key set.
            var props = ExampleUtil.loadProperties();
            var sdk = ExampleUtil.authenticate(props);

            runScenario(sdk, ExamplePlaygroundKeys.from(props, sdk));
        }
        catch (Exception ex) {
            ExampleUtil.fatal("Scenario 16 failed", ex);
        }
        System.out.println("===== SCENARIO 16 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys)
            throws Exception {
        /* ------------------------------------------------------------------ */
        /* 1) Resolve pre-provisioned XMSS key                                */
        /* ------------------------------------------------------------------ */
        String ltkKid = keys.kidForAlgorithm("XMSS");
        // The kid comes from the key set entry named "XMSS"; signing below uses it.
        System.out.println("[1] Using pre-provisioned key -> kid = " + ltkKid);

        /* ------------------------------------------------------------------ */
        /* 2) Create dummy payload                                            */
        /* ------------------------------------------------------------------ */
        byte[] bigData = new byte[1_048_576]; // 1 MB
        // 1_048_576 is 1024 × 1024 bytes. A new Java array is zero-filled, so the file content is
        // the same on every run.
        FileIO.writeBytes(LARGE_PAYLOAD, bigData);
        System.out.println("[2] Payload created         -> " + LARGE_PAYLOAD);

        /* ------------------------------------------------------------------ */
        /* 3) Sign payload (detached JWS)                                     */
        /* ------------------------------------------------------------------ */
        var signRes = sdk.signFileStream(ltkKid, LARGE_PAYLOAD, DETACHED_SIG);
        // The signature is detached and written to its own file, so verification needs both the
        // payload and this file.
        System.out.println("[3] Detached JWS written    -> "
                + DETACHED_SIG);
        ExampleUtil.printSignMeta(signRes);

        /* ------------------------------------------------------------------ */
        /* 4) Verify signature stream                                         */
        /* ------------------------------------------------------------------ */
        var verRes = sdk.verifySignatureStream(LARGE_PAYLOAD, DETACHED_SIG);
        // Verification streams the payload file against DETACHED_SIG, so both files must be left
        // unchanged after signing.
        System.out.println("[4] Signature valid?        -> " + verRes.isValid());
        ExampleUtil.printVerifyMeta(verRes);
    }
}
