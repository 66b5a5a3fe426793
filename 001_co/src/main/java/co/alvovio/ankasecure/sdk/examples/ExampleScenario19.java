/*
 * Analyzes one PKCS#7/CMS EnvelopedData fixture twice, first by sending its Base64 text in a
 * request, then by streaming a file produced by the same fixture class, and checks that both
 * answers report the same structure. main only authenticates; no key set is loaded and no key id
 * is sent. runScenario drives the three steps, printAnalysis prints the fields both responses
 * share, and structureOf reduces a response to one comparable string. Any exception reaches
 * ExampleUtil.fatal.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.Pkcs7AnalysisStreamRequest;
import co.alvovio.secure.client.model.RecipientMetadata;

import java.io.File;
import java.util.List;

/**
 * Scenario 19 — PKCS#7/CMS structural analysis.
 *
 * <p>Inspects a legacy PKCS#7/CMS artifact and reports its structure
 * (format, recipients, encryption, support status, migration recommendations)
 * <em>without any decryption key</em>. Contrast with conversion
 * (Scenario 20), which carries a {@code decryptionKid}.</p>
 *
 * <p><strong>Prerequisites:</strong></p>
 * <ul>
 *     <li>None beyond authentication. No keys, no decryption material.</li>
 * </ul>
 *
 * <p><strong>Demonstrates:</strong></p>
 * <ul>
 *     <li>{@code analyzePkcs7(request)} — compact analysis of an
 *         EnvelopedData blob, no decryption key</li>
 *     <li>{@code analyzePkcs7Stream(request, file)} — streaming analysis
 *         over the same blob written to a file</li>
 *     <li>Checking that both modes report the same structure</li>
 * </ul>
 */
public final class ExampleScenario19 {

    /**
     * Only the static entry point is used, so the class cannot be instantiated.
     */
    private ExampleScenario19() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 19: PKCS#7/CMS STRUCTURAL ANALYSIS =====");
        System.out.println("Purpose: Inspect a legacy PKCS#7/CMS artifact WITHOUT any decryption key");
        System.out.println("Modes  : compact (analyzePkcs7) + streaming (analyzePkcs7Stream)");
        System.out.println("Key    : none — analysis is key-independent (data-plane)");
        System.out.println();

        try {
            // Properties are loaded only to authenticate; unlike the other scenarios here, no
            // working directory is prepared, since the stream step gets its file from the fixture.
            AuthenticatedSdk sdk = ExampleUtil.authenticate(ExampleUtil.loadProperties());
            runScenario(sdk);
            System.out.println("===== SCENARIO 19 END =====");
        } catch (Exception e) {
            ExampleUtil.fatal("Scenario 19 failed", e);
        }
    }

    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        Pkcs7AnalysisResponse compact;
        Pkcs7AnalysisResponse stream;
        String compactStructure;
        String streamStructure;

        // Step 1/3: Compact analysis of a PKCS#7/CMS EnvelopedData blob.
        System.out.println("[Step 1/3] Compact analysis (analyzePkcs7), no decryption key...");

        // Only pkcs7Data is set; the request carries no key id.
        Pkcs7AnalysisRequest analysisRequest = new Pkcs7AnalysisRequest()
                .pkcs7Data(Pkcs7ExampleFixture.envelopedDataBase64());

        compact = sdk.analyzePkcs7(analysisRequest);

        printAnalysis("compact", compact);

        System.out.println();

        // Step 2/3: Streaming analysis over the same blob.
        System.out.println("[Step 2/3] Streaming analysis (analyzePkcs7Stream) over a file...");

        // Comes from the same fixture class as the compact request, so both modes are asked about
        // the same artifact.
        File analysisFile = Pkcs7ExampleFixture.materializeToTempFile();
        // The stream request is left empty; the file supplies the data.
        stream = sdk.analyzePkcs7Stream(new Pkcs7AnalysisStreamRequest(), analysisFile);

        printAnalysis("stream", stream);

        System.out.println();

        // Step 3/3: Both modes must agree on the structure they report.
        System.out.println("[Step 3/3] Confirming compact and streaming agree on the structure...");

        // Both sides go through structureOf, so a missing format or structure becomes "UNKNOWN",
        // and two responses both lacking it compare equal.
        compactStructure = structureOf(compact);
        streamStructure = structureOf(stream);

        // A mismatch only prints; nothing is thrown, so main still prints the END banner.
        if (compactStructure.equals(streamStructure)) {
            System.out.println("           ✅ Both modes detected: " + compactStructure);
        } else {
            System.out.println("           ❌ Mode mismatch — compact=" + compactStructure
                    + " stream=" + streamStructure);
        }
    }

    /** Prints the salient parts of an analysis result shared across modes. */
    private static void printAnalysis(String label, Pkcs7AnalysisResponse result) {
        System.out.println("           [" + label + "] PKCS#7 analysis:");

        // When detectedFormat is null all four format lines are skipped rather than printing
        // nulls.
        if (result.getDetectedFormat() != null) {
            System.out.println("             Standard      : " + result.getDetectedFormat().getStandard());
            System.out.println("             Structure     : " + result.getDetectedFormat().getStructure());
            System.out.println("             Content-Type  : " + result.getDetectedFormat().getContentTypeOID());
            System.out.println("             Encoding      : " + result.getDetectedFormat().getEncoding());
        }

        // Only the size of signers is used, so its element type is not needed.
        List<?> signers = result.getSigners();
        List<RecipientMetadata> recipients = result.getRecipients();

        // A null list prints as 0, so an absent list and an empty one look the same.
        System.out.println("             Signers       : " + (signers == null ? 0 : signers.size()));
        System.out.println("             Recipients    : " + (recipients == null ? 0 : recipients.size()));

        // Guarded separately because the count line above already handled null but the loop would
        // throw on it.
        if (recipients != null) {
            for (RecipientMetadata recipient : recipients) {
                System.out.println("               - recipient[" + recipient.getIndex() + "] "
                        + recipient.getKeyEncryptionAlgorithm()
                        + " / issuer=" + recipient.getIssuerDN()
                        + " / serial=" + recipient.getSerialNumber());
            }
        }

        if (result.getEncryption() != null) {
            System.out.println("             Content-Enc   : "
                    + result.getEncryption().getContentEncryptionAlgorithm()
                    + " (iv " + result.getEncryption().getIvLength() + " bytes)");
        }

        if (result.getSupportStatus() != null) {
            System.out.println("             Supported     : " + result.getSupportStatus().getSupported());
            // Boolean.FALSE.equals is null-safe: reasons print only when supported is explicitly
            // false, not when it is true or null.
            if (Boolean.FALSE.equals(result.getSupportStatus().getSupported())) {
                System.out.println("             Reasons       : " + result.getSupportStatus().getReasons());
            }
        }

        if (result.getRecommendations() != null) {
            System.out.println("             Migration     : "
                    + result.getRecommendations().getMigrationPath()
                    + " (complexity " + result.getRecommendations().getEstimatedComplexity() + ")");
            // The count is printed only when the list is present; the migration line above prints
            // even if its parts are null.
            if (result.getRecommendations().getRequiredKeys() != null) {
                System.out.println("             Required keys : "
                        + result.getRecommendations().getRequiredKeys().size());
            }
        }
    }

    /**
     * Example: a format whose structure is set returns that structure's toString; a null format or
     * null structure returns "UNKNOWN".
     */
    private static String structureOf(Pkcs7AnalysisResponse result) {
        if (result.getDetectedFormat() == null || result.getDetectedFormat().getStructure() == null) {
            return "UNKNOWN";
        }
        return result.getDetectedFormat().getStructure().toString();
    }
}
