/*
 * Implements the analyze-pkcs7 command, which reads a PKCS#7/CMS file, sends it inline to the
 * server for analysis and prints the report. business reads the file as Base64 DER with base64Der,
 * wraps it in an analysis request, prints the response with printAnalysis, and then echoes the
 * input path. base64Der and printAnalysis are package static helpers: base64Der is also used by
 * convert-pkcs7, and printAnalysis by analyze-pkcs7-stream, so their output is shared across those
 * commands.
 */
package co.alvovio.ankasecure.core.cli.pkcs7;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.RecipientMetadata;
import co.alvovio.secure.client.model.SignerMetadata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/** Reports the structure of a PKCS#7/CMS file and how it can migrate to JOSE. Nothing is decrypted. */
@Command(
        name = "analyze-pkcs7",
        mixinStandardHelpOptions = true,
        description = {
                "Analyze a PKCS#7/CMS file (DER or PEM): format, signers, recipients, encryption and migration path.",
                "For large files use analyze-pkcs7-stream."
        }
)
public final class AnalyzePkcs7Cmd extends BaseCmd {

    // Bundle of user-facing strings; only the success heading is read from it here.
    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    // picocli fills this path before business runs; the option is required, so it is set whenever
    // business runs.
    @Option(names = "--input-file", required = true, paramLabel = "< file>", description = "PKCS#7/CMS file (DER or PEM)")
    private Path in;

    @Override
    public String commandName() {
        return "analyze-pkcs7";
    }

    @Override
    public void business() throws Exception {
        // The whole file is read into memory and encoded, which is why larger files are sent to
        // the streaming command instead.
        String pkcs7Base64 = base64Der(in);
        // ctx() supplies the SDK; the request carries only the Base64 data.
        Pkcs7AnalysisResponse r = ctx().sdk.analyzePkcs7(new Pkcs7AnalysisRequest().pkcs7Data(pkcs7Base64));
        printAnalysis(r);
        // A null output path means the command produced no file.
        CliIo.printFileIO(in, null);
    }

    /** Base64 of the DER bytes: a PEM file's own Base64 body, or the encoded file bytes. */
    static String base64Der(Path file) throws IOException {
        byte[] bytes;
        try {
            // The file is read whole into memory.
            bytes = Files.readAllBytes(file);
        } catch (NoSuchFileException e) {
            throw new IllegalArgumentException("Input file not found: " + file);
        }
        // Decoding as US-ASCII is only for detecting PEM; binary DER does not begin with the PEM
        // marker, so it falls through to the raw-bytes branch.
        String text = new String(bytes, StandardCharsets.US_ASCII).trim();
        if (text.startsWith("-----BEGIN")) {
            // Strips every BEGIN and END marker line, label included, and then all whitespace. For
            // example, a file with a BEGIN PKCS7 line, the lines MIIB and xyz, and an END PKCS7
            // line becomes the single string MIIBxyz.
            String body = text.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
            // Decoding and re-encoding checks the body and yields standard padded Base64 of the
            // DER bytes; a malformed body throws IllegalArgumentException.
            return Base64.getEncoder().encodeToString(Base64.getDecoder().decode(body));
        }
        // The file is treated as raw DER and its bytes are encoded unchanged.
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** The analysis, section by section; absent sections are left out. */
    static void printAnalysis(Pkcs7AnalysisResponse r) {
        // Every section is guarded by a null check, so a partial response prints only what it
        // holds.
        System.out.println(MSG.getString("analyzePkcs7Success") + ":");
        if (r.getDetectedFormat() != null) {
            System.out.println("  Standard:      " + r.getDetectedFormat().getStandard());
            System.out.println("  Structure:     " + r.getDetectedFormat().getStructure());
            System.out.println("  Content type:  " + r.getDetectedFormat().getContentTypeOID());
            System.out.println("  Encoding:      " + r.getDetectedFormat().getEncoding());
        }
        List<SignerMetadata> signers = r.getSigners();
        List<RecipientMetadata> recipients = r.getRecipients();
        // A null signer list prints a count of 0, the same as an empty one.
        System.out.println("  Signers:       " + (signers == null ? 0 : signers.size()));
        if (signers != null) {
            for (SignerMetadata s : signers) {
                System.out.println("    - signer[" + s.getIndex() + "] " + s.getSignatureAlgorithm()
                        + " / issuer=" + s.getIssuerDN() + " / serial=" + s.getSerialNumber());
            }
        }
        // Recipients are counted the same way: a null list prints 0 and no entries.
        System.out.println("  Recipients:    " + (recipients == null ? 0 : recipients.size()));
        if (recipients != null) {
            for (RecipientMetadata rm : recipients) {
                System.out.println("    - recipient[" + rm.getIndex() + "] " + rm.getKeyEncryptionAlgorithm()
                        + " / issuer=" + rm.getIssuerDN() + " / serial=" + rm.getSerialNumber());
            }
        }
        if (r.getEncryption() != null) {
            // The IV length is printed as reported, in bytes.
            System.out.println("  Content enc.:  " + r.getEncryption().getContentEncryptionAlgorithm()
                    + " (iv " + r.getEncryption().getIvLength() + " bytes)");
        }
        if (r.getSupportStatus() != null) {
            System.out.println("  Supported:     " + r.getSupportStatus().getSupported());
            // Reasons appear only when supported is exactly FALSE; a null flag prints null and no
            // reasons.
            if (Boolean.FALSE.equals(r.getSupportStatus().getSupported())) {
                System.out.println("  Reasons:       " + r.getSupportStatus().getReasons());
            }
        }
        if (r.getRecommendations() != null) {
            System.out.println("  Migration:     " + r.getRecommendations().getMigrationPath()
                    + " (complexity " + r.getRecommendations().getEstimatedComplexity() + ")");
            // Only the number of required keys is shown, not the keys themselves.
            if (r.getRecommendations().getRequiredKeys() != null) {
                System.out.println("  Required keys: " + r.getRecommendations().getRequiredKeys().size());
            }
        }
    }
}
