package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.MigrationWorkflowResult;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;

import java.io.File;
import java.util.Properties;

/**
 * Scenario 20 — PKCS#7 → JOSE conversion / migration.
 *
 * <p>Converts a legacy PKCS#7/CMS EnvelopedData artifact into a JOSE token,
 * in memory and file-to-file, and runs the end-to-end migration workflow.
 * All conversion calls carry {@code decryptionKid} — the key id of the
 * <em>recipient key</em> the platform uses to decrypt the source CMS
 * envelope. The example reads it from the property
 * {@value #DECRYPTION_KID_PROPERTY}.</p>
 *
 * <p><strong>Recipient-key lookup is done out-of-band.</strong> Provisioning
 * the recipient key is a control-plane step performed <em>outside</em> this
 * data-plane example, after which the kid is set in {@code cli.properties}.
 * When the property is not set, the scenario explains this and skips the
 * conversion.</p>
 *
 * <p><strong>Prerequisites:</strong></p>
 * <ul>
 *     <li>The {@value #DECRYPTION_KID_PROPERTY} property set to the recipient
 *         key's kid</li>
 *     <li>The PKCS#7/CMS fixture (see Scenario 19) to convert</li>
 * </ul>
 *
 * <p><strong>Demonstrates:</strong></p>
 * <ul>
 *     <li>{@code convertPkcs7ToJose(request)} — compact in-memory
 *         PKCS#7 → JOSE conversion</li>
 *     <li>{@code convertPkcs7ToJoseStream(request, file, output)} — streaming
 *         file-to-file conversion</li>
 *     <li>{@code performMigrationWorkflow(inputFile, request, outputFile)} —
 *         end-to-end migration (analyze + convert)</li>
 * </ul>
 */
public final class ExampleScenario20 {

    /** Property carrying the recipient-key kid used to decrypt the CMS envelope. */
    private static final String DECRYPTION_KID_PROPERTY = "pkcs7.decryptionKid";

    private ExampleScenario20() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 20: PKCS#7 -> JOSE CONVERSION / MIGRATION =====");
        System.out.println("Purpose: Convert legacy EnvelopedData to a modern JWE (decrypt + re-wrap)");
        System.out.println("Modes  : compact + streaming convert, plus performMigrationWorkflow");
        System.out.println("Key    : recipient key id from the 'pkcs7.decryptionKid' property");
        System.out.println();

        try {
            Properties props = ExampleUtil.loadProperties();

            // Read before authenticating, so a missing kid skips the scenario without making any
            // SDK call.
            String decryptionKid = props.getProperty(DECRYPTION_KID_PROPERTY);
            // Null, empty and whitespace-only values all count as unset. Any other value is
            // trimmed before use, so spaces around it in the properties file never reach a
            // request.
            if (decryptionKid == null || decryptionKid.isBlank()) {
                printDeferredSkip();
                // The skip path returns from inside the try without error. An unset property is
                // reported as a skip, not a failure.
                System.out.println("===== SCENARIO 20 END =====");
                return;
            }

            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);
            runScenario(sdk, decryptionKid.trim());

            System.out.println("===== SCENARIO 20 END =====");
        } catch (Exception e) {
            ExampleUtil.fatal("Scenario 20 failed", e);
        }
    }

    /**
     * Explains what is required before running the actual conversion.
     */
    private static void printDeferredSkip() {
        System.out.println("[skipped] Property 'pkcs7.decryptionKid' is not set.");
        System.out.println("          Conversion of EnvelopedData to JWE requires the platform to");
        System.out.println("          decrypt the CMS envelope with the recipient's private key.");
        System.out.println("          Provision that recipient key (a control-plane step, outside the");
        System.out.println("          data-plane SDK), then set pkcs7.decryptionKid=<key id> in cli.properties to run the conversion.");
    }

    /**
     * Runs three conversions of one fixture with the same kid: compact, streaming, then the
     * combined analyze-and-convert workflow.
     */
    private static void runScenario(AuthenticatedSdk sdk, String decryptionKid)
            throws Exception {

        // Materialized once and reused as input by both step 2 and step 3.
        File inputFile = Pkcs7ExampleFixture.materializeToTempFile();
        System.out.println("Recipient key id (from pkcs7.decryptionKid): " + decryptionKid);
        System.out.println();

        // Step 1: Convert the EnvelopedData fixture (compact) to a JOSE token.
        System.out.println("[Step 1/3] Compact conversion (convertPkcs7ToJose), AUTO -> JWE...");

        // Compact mode sends the base64 fixture with target AUTO. Step 2 asks for JWE explicitly,
        // and step 3 uses AUTO again.
        Pkcs7ConversionResponse converted = sdk.convertPkcs7ToJose(
                new Pkcs7ConversionRequest()
                        .pkcs7Data(Pkcs7ExampleFixture.envelopedDataBase64())
                        .decryptionKid(decryptionKid)
                        .targetFormat(Pkcs7ConversionRequest.TargetFormatEnum.AUTO));

        System.out.println("           Output structure : " + converted.getStructure());
        System.out.println("           Serialization    : " + converted.getSerialization());
        System.out.println("           JOSE token       : " + previewToken(converted.getJoseToken()));
        // Warnings are printed only when the list is present and non-empty.
        if (converted.getWarnings() != null && !converted.getWarnings().isEmpty()) {
            System.out.println("           Warnings         : " + converted.getWarnings());
        }

        System.out.println();

        // Step 2: Streaming conversion (file-to-file).
        System.out.println("[Step 2/3] Streaming conversion (convertPkcs7ToJoseStream)...");

        File joseOutput = ExampleUtil.TEMP_DIR.resolve("scenario20_converted.jwe").toFile();

        // The returned File is what gets printed, not joseOutput.
        File written = sdk.convertPkcs7ToJoseStream(
                new Pkcs7ConversionStreamRequest()
                        .decryptionKid(decryptionKid)
                        .targetFormat(Pkcs7ConversionStreamRequest.TargetFormatEnum.JWE),
                inputFile,
                joseOutput);

        System.out.println("           JWE written to   : " + written);

        System.out.println();

        // Step 3: Full migration workflow (analyze + convert in one call).
        System.out.println("[Step 3/3] End-to-end migration (performMigrationWorkflow)...");

        File workflowOutput = ExampleUtil.TEMP_DIR.resolve("scenario20_workflow.jwe").toFile();
        MigrationWorkflowResult workflowResult = sdk.performMigrationWorkflow(
                inputFile,
                new Pkcs7ConversionStreamRequest()
                        .decryptionKid(decryptionKid)
                        .targetFormat(Pkcs7ConversionStreamRequest.TargetFormatEnum.AUTO),
                workflowOutput);

        // The analysis and its detected format may each be null. In that case the line is omitted.
        if (workflowResult.getAnalysis() != null
                && workflowResult.getAnalysis().getDetectedFormat() != null) {
            System.out.println("           Analyzed as      : "
                    + workflowResult.getAnalysis().getDetectedFormat().getStructure());
        }
        System.out.println("           Requires import  : " + workflowResult.requiresKeyImport());
        System.out.println("           JOSE output file : " + workflowResult.getJoseOutput());

        System.out.println();

        // Reached only when none of the three calls threw. No result content is checked before
        // this banner prints.
        System.out.println("╔═══════════════════════════════════════════════════════════════╗");
        System.out.println("║               ✅ SCENARIO 20 SUCCESSFUL                        ║");
        System.out.println("║  Legacy EnvelopedData migrated to JWE (compact + stream + flow)║");
        System.out.println("╚═══════════════════════════════════════════════════════════════╝");
    }

    /** Truncates a token for display so the console output stays readable. */
    private static String previewToken(String token) {
        if (token == null) {
            return "(none)";
        }
        // Keeps the first 32 chars: a 100-char token prints as 32 chars plus "...". Tokens of 32
        // chars or fewer print whole.
        return token.length() <= 32 ? token : token.substring(0, 32) + "...";
    }
}
