package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.RecipientMetadata;
import co.alvovio.secure.client.model.SignerMetadata;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * <b>Scenario 19 — PKCS#7 / CMS structural analysis (no decryption key).</b>
 *
 * <p>Business goal: before committing to a migration, inspect a legacy PKCS#7/CMS artifact
 * and learn what it contains — its signers, its EnvelopedData recipients, the content
 * encryption algorithm, and how many keys a migration would need — <em>without</em> having any
 * private key and <em>without</em> decrypting anything.</p>
 *
 * <p>This scenario runs the <em>same</em> analysis through two APIs so you can confirm
 * they agree:</p>
 * <ul>
 *   <li>{@link AuthenticatedSdk#analyzePkcs7(Pkcs7AnalysisRequest)} — compact JSON, the
 *       PKCS#7 blob inline as Base64.</li>
 *   <li>{@link AuthenticatedSdk#analyzePkcs7Stream(File)} — streaming, over a file.</li>
 * </ul>
 *
 * <p>Key configuration: none. Analysis requires no key; conversion is shown in Scenario 20.</p>
 */
public final class ExampleScenario19 {

    private ExampleScenario19() {
    }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 19: PKCS#7/CMS STRUCTURAL ANALYSIS =====");
        System.out.println("Purpose: Inspect a legacy PKCS#7/CMS artifact WITHOUT any decryption key");
        System.out.println("Modes  : compact (analyzePkcs7) + streaming (analyzePkcs7Stream)");
        System.out.println("Key    : none — analysis is key-independent (data-plane)");
        System.out.println();

        try {
            Properties props = ExampleUtil.loadProperties();
            // No decryption key is needed for analysis.
            AuthenticatedSdk sdk = ExampleUtil.authenticate(props);

            runScenario(sdk);

            System.out.println("===== SCENARIO 19 END =====");
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 19 failed", ex);
        }
    }

    /**
     * Runs one fixture through both APIs. A structure mismatch is printed, not thrown, so this
     * method returns normally either way. Only exceptions from the SDK calls reach fatal in main.
     */
    private static void runScenario(AuthenticatedSdk sdk) throws Exception {
        // ── Step 1: compact analysis (Base64 inline) ─────────────────────────────────
        System.out.println("[Step 1/3] Compact analysis (analyzePkcs7), no decryption key...");
        Pkcs7AnalysisRequest compactRequest = new Pkcs7AnalysisRequest()
                .pkcs7Data(Pkcs7ExampleFixture.envelopedDataBase64());
        Pkcs7AnalysisResponse compact = sdk.analyzePkcs7(compactRequest);
        printAnalysis("compact", compact);
        System.out.println();

        // ── Step 2: streaming analysis (file) ──────────────────────────────────────────
        System.out.println("[Step 2/3] Streaming analysis (analyzePkcs7Stream) over a file...");
        // The streaming API takes a File, so the same fixture is written to a temp file. Both
        // steps then analyze identical bytes, which is what makes step 3's comparison meaningful.
        File pkcs7File = Pkcs7ExampleFixture.materializeToTempFile();
        Pkcs7AnalysisResponse stream = sdk.analyzePkcs7Stream(pkcs7File);
        printAnalysis("stream", stream);
        System.out.println();

        // ── Step 3: confirm compact and streaming agree ────────────────────────────────
        System.out.println("[Step 3/3] Confirming compact and streaming agree on the structure...");
        String compactStructure = structureOf(compact);
        String streamStructure = structureOf(stream);
        // Only the detected structure is compared, not the signer or recipient counts. If both
        // sides lack a structure, both read "UNKNOWN" and count as agreeing.
        if (compactStructure.equals(streamStructure)) {
            System.out.println("           ✅ Both modes detected: " + compactStructure);
        } else {
            System.out.println("           ❌ Mode mismatch — compact=" + compactStructure
                    + " stream=" + streamStructure);
        }
    }

    /**
     * Every section of the response may be absent. Null sections are skipped rather than printed.
     * A null signer or recipient list is shown as a count of 0.
     */
    private static void printAnalysis(String mode, Pkcs7AnalysisResponse resp) {
        System.out.println("           [" + mode + "] PKCS#7 analysis:");
        if (resp.getDetectedFormat() != null) {
            System.out.println("             Standard      : " + resp.getDetectedFormat().getStandard());
            System.out.println("             Structure     : " + resp.getDetectedFormat().getStructure());
            System.out.println("             Content-Type  : " + resp.getDetectedFormat().getContentTypeOID());
            System.out.println("             Encoding      : " + resp.getDetectedFormat().getEncoding());
        }
        List<SignerMetadata> signers = resp.getSigners();
        List<RecipientMetadata> recs = resp.getRecipients();
        System.out.println("             Signers       : " + (signers == null ? 0 : signers.size()));
        System.out.println("             Recipients    : " + (recs == null ? 0 : recs.size()));
        if (recs != null) {
            for (RecipientMetadata r : recs) {
                System.out.println("               - recipient[" + r.getIndex() + "] "
                        + r.getKeyEncryptionAlgorithm() + " / issuer=" + r.getIssuerDN()
                        + " / serial=" + r.getSerialNumber());
            }
        }
        if (resp.getEncryption() != null) {
            System.out.println("             Content-Enc   : " + resp.getEncryption().getContentEncryptionAlgorithm()
                    + " (iv " + resp.getEncryption().getIvLength() + " bytes)");
        }
        if (resp.getSupportStatus() != null) {
            System.out.println("             Supported     : " + resp.getSupportStatus().getSupported());
            // Boolean.FALSE.equals is null-safe. Reasons print only when supported is explicitly
            // false, not when it is null or true.
            if (Boolean.FALSE.equals(resp.getSupportStatus().getSupported())) {
                System.out.println("             Reasons       : " + resp.getSupportStatus().getReasons());
            }
        }
        if (resp.getRecommendations() != null) {
            System.out.println("             Migration     : " + resp.getRecommendations().getMigrationPath()
                    + " (complexity " + resp.getRecommendations().getEstimatedComplexity() + ")");
            // The required-key list can be null even when recommendations are present, so it needs
            // its own check.
            if (resp.getRecommendations().getRequiredKeys() != null) {
                System.out.println("             Required keys : " + resp.getRecommendations().getRequiredKeys().size());
            }
        }
    }

    /**
     * Never returns null, so the equals call in step 3 cannot throw. A missing format or a missing
     * structure both map to "UNKNOWN".
     */
    private static String structureOf(Pkcs7AnalysisResponse resp) {
        if (resp.getDetectedFormat() != null && resp.getDetectedFormat().getStructure() != null) {
            return resp.getDetectedFormat().getStructure().toString();
        }
        return "UNKNOWN";
    }
}
