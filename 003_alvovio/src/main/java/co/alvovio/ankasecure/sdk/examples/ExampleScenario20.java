/*
 * Converts a bundled PKCS#7 EnvelopedData fixture to JOSE three ways once a recipient key id is
 * configured: as a compact Base64 request, as a file-to-file stream, and through a combined
 * analyze-then-convert workflow. main reads the key id first and, if it is missing, prints
 * guidance and returns without authenticating. runScenario writes the fixture to a temp file once,
 * and steps 2 and 3 both read that file. Their outputs go to fixed names under
 * ExampleUtil.TEMP_DIR. Any exception from any step reaches main's catch and is handed to
 * ExampleUtil.fatal.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.MigrationWorkflowResult;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;

import java.io.File;
import java.util.Properties;

/**
 * <b>Scenario 20 — PKCS#7 → JOSE conversion / migration.</b>
 *
 * <p>Business goal: convert a legacy <b>EnvelopedData</b> artifact into a modern JWE.
 * The platform <b>decrypts</b> the CMS envelope with the recipient's private key and
 * <b>re-wraps</b> the content. The recipient key id is read from the
 * <code>pkcs7.decryptionKid</code> property; when it is not set, the scenario is skipped.</p>
 *
 * <p>The conversion runs three ways: compact, streaming, and the end-to-end
 * {@code performMigrationWorkflow}.</p>
 *
 * <p>The actor needs {@code REENCRYPT} granted with the key's assetKids; without it the
 * conversion is refused {@code 403}, and {@code ENCRYPT}/{@code DECRYPT} do not admit it.</p>
 */
public final class ExampleScenario20 {

    /**
     * The property name is kept in one constant because it is used for the lookup, in the skip
     * text and in the banner. This keeps the name a user is told to set the same as the name that
     * is read.
     */
    private static final String DECRYPTION_KID_PROPERTY = "pkcs7.decryptionKid";

    private ExampleScenario20() {
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 20: PKCS#7 -> JOSE CONVERSION / MIGRATION =====");
        System.out.println("Purpose: Convert legacy EnvelopedData to a modern JWE (decrypt + re-wrap)");
        System.out.println("Modes  : compact + streaming convert, plus performMigrationWorkflow");
        System.out.println("Key    : recipient key id from the 'pkcs7.decryptionKid' property");
        System.out.println();

        try {
            // The working directory is prepared before the key check, so this also runs when the
            // scenario is skipped.
            ExampleUtil.prepareWorkingDir();
            Properties props = ExampleUtil.loadProperties();

            String recipientKid = props.getProperty(DECRYPTION_KID_PROPERTY);
            // isBlank sends a whitespace-only value down the skip path, the same as an absent
            // property. For example, "   " skips rather than trying to convert with an empty key
            // id.
            if (recipientKid == null || recipientKid.isBlank()) {
                printDeferredSkip();
                System.out.println("===== SCENARIO 20 END =====");
                return;
            }

            // Authentication happens only after the key id check passes, so the skip path needs no
            // credentials and makes no server call.
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            // The key id is trimmed before use, so a value written as " k1 " in the properties is
            // sent as "k1".
            runScenario(sdk, recipientKid.trim());

            System.out.println("===== SCENARIO 20 END =====");
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 20 failed", ex);
        }
    }

    /**
     * Explains the prerequisites: the recipient key, the REENCRYPT grant and the property. The
     * scenario ends normally after this and does not fail.
     */
    private static void printDeferredSkip() {
        System.out.println("[skipped] Property '" + DECRYPTION_KID_PROPERTY + "' is not set.");
        System.out.println("          Conversion of EnvelopedData to JWE requires the platform to");
        System.out.println("          decrypt the CMS envelope with the recipient's private key.");
        System.out.println("          Provision that recipient key (a control-plane step, outside the");
        System.out.println("          data-plane SDK), grant this actor REENCRYPT with assetKids");
        System.out.println("          [<key id>, <key id>] (the in-place pair; the conversion is refused");
        System.out.println("          403 without it; ENCRYPT/DECRYPT do not admit it), then set "
                + DECRYPTION_KID_PROPERTY + "=<key id> in cli.properties to run the conversion.");
    }

    private static void runScenario(AuthenticatedSdk sdk, String recipientKid) throws Exception {
        // The fixture is written to a temp file once, and steps 2 and 3 both read it. Step 1 sends
        // the same fixture inline as Base64 instead.
        File pkcs7File = Pkcs7ExampleFixture.materializeToTempFile();
        System.out.println("Recipient key id (from " + DECRYPTION_KID_PROPERTY + "): " + recipientKid);
        System.out.println();

        // ── Case 1: compact conversion to JOSE AUTO → returns a JWE token ─────────────
        System.out.println("[Step 1/3] Compact conversion (convertPkcs7ToJose), AUTO -> JWE...");
        // AUTO leaves the output form to the service. The returned structure and serialization are
        // printed so the actual choice can be seen.
        Pkcs7ConversionRequest compactRequest = new Pkcs7ConversionRequest()
                .pkcs7Data(Pkcs7ExampleFixture.envelopedDataBase64())
                .decryptionKid(recipientKid)
                .targetFormat(Pkcs7ConversionRequest.TargetFormatEnum.AUTO);
        Pkcs7ConversionResponse compact = sdk.convertPkcs7ToJose(compactRequest);
        System.out.println("           Output structure : " + compact.getStructure());
        System.out.println("           Serialization    : " + compact.getSerialization());
        System.out.println("           JOSE token       : " + previewToken(compact.getJoseToken()));
        // Warnings are printed only when the list is present and not empty, so a null or empty
        // list prints nothing.
        if (compact.getWarnings() != null && !compact.getWarnings().isEmpty()) {
            System.out.println("           Warnings         : " + compact.getWarnings());
        }
        System.out.println();

        // ── Case 2: streaming conversion (file → file) ────────────────────────────────
        System.out.println("[Step 2/3] Streaming conversion (convertPkcs7ToJoseStream)...");
        // The output path has a fixed name, so every run targets the same file in TEMP_DIR.
        File joseStreamOut = ExampleUtil.TEMP_DIR.resolve("scenario20_converted.jwe").toFile();
        // The stream request carries only the key id and the target. The input file and output
        // file go to the call separately. Unlike step 1, this step asks for JWE explicitly.
        Pkcs7ConversionStreamRequest streamRequest = new Pkcs7ConversionStreamRequest()
                .decryptionKid(recipientKid)
                .targetFormat(Pkcs7ConversionStreamRequest.TargetFormatEnum.JWE);
        File streamResult = sdk.convertPkcs7ToJoseStream(streamRequest, pkcs7File, joseStreamOut);
        // This prints the File returned by the SDK, not joseStreamOut, so the path shown is the
        // one the call reported.
        System.out.println("           JWE written to   : " + streamResult);
        System.out.println();

        // ── Case 3: end-to-end migration workflow (analyze → convert) ────────────────
        System.out.println("[Step 3/3] End-to-end migration (performMigrationWorkflow)...");
        File workflowOut = ExampleUtil.TEMP_DIR.resolve("scenario20_workflow.jwe").toFile();
        Pkcs7ConversionStreamRequest workflowRequest = new Pkcs7ConversionStreamRequest()
                .decryptionKid(recipientKid)
                .targetFormat(Pkcs7ConversionStreamRequest.TargetFormatEnum.AUTO);
        // The workflow takes the same input file with an AUTO request. Its result bundles the
        // analysis, a key-import flag and the output file.
        MigrationWorkflowResult result = sdk.performMigrationWorkflow(pkcs7File, workflowRequest, workflowOut);
        // The analysis and its detected format are both checked for null, because the structure
        // line is optional output.
        if (result.getAnalysis() != null && result.getAnalysis().getDetectedFormat() != null) {
            System.out.println("           Analyzed as      : " + result.getAnalysis().getDetectedFormat().getStructure());
        }
        System.out.println("           Requires import  : " + result.requiresKeyImport());
        System.out.println("           JOSE output file : " + result.getJoseOutput());
        System.out.println();
        // The success banner is reached only when all three steps returned. Any exception skips it
        // and goes to main's catch.
        System.out.println("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        System.out.println("\u2551               \u2705 SCENARIO 20 SUCCESSFUL                        \u2551");
        System.out.println("\u2551  Legacy EnvelopedData migrated to JWE (compact + stream + flow)\u2551");
        System.out.println("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
    }

    /** Shortens a token to its first 32 characters for display. */
    private static String previewToken(String token) {
        if (token == null) {
            return "(none)";
        }
        // Tokens of up to 32 characters are shown whole. For a 40-character token, the first 32
        // characters plus "..." are shown, 35 characters in all.
        return token.length() <= 32 ? token : token.substring(0, 32) + "...";
    }
}
