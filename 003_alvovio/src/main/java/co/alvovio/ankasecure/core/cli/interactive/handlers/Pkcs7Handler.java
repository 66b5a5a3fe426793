/*
 * Offers three PKCS#7/CMS operations through the shared HandlerMenu loop: analysis, conversion to
 * JOSE, and the combined migration. Each choice builds a fresh CryptoOperationWorkflow subclass.
 * Its collectInputs prompts for files and options and returns null on cancel. Its performOperation
 * casts those inputs back to its own record and calls the SDK, and its displayResult prints the
 * outcome. Both workflows print analysis details through the shared displayAnalysis helper. The
 * conversion workflow also serves migration, with a flag that picks the SDK call and the title.
 */
package co.alvovio.ankasecure.core.cli.interactive.handlers;

import co.alvovio.ankasecure.cli.common.interactive.InputReader;
import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.interactive.workflows.CryptoOperationWorkflow;
import co.alvovio.ankasecure.core.cli.interactive.workflows.OperationInputs;
import co.alvovio.ankasecure.core.cli.interactive.workflows.SessionContext;
import co.alvovio.ankasecure.core.cli.util.SdkErrorHandler;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.MigrationWorkflowResult;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;
import co.alvovio.secure.client.model.RecipientMetadata;
import co.alvovio.secure.client.model.SignerMetadata;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Main menu 8, PKCS#7/CMS Migration &amp; Conversion: analyze an existing PKCS#7/CMS file and
 * convert it to a JOSE token, streaming the file to the server.
 */
public class Pkcs7Handler {

    public void showMenu(SessionContext ctx) {
        // The entry order fixes the numbers 1 to 3 handled by the switch below, so adding or
        // reordering an entry needs a matching case change.
        HandlerMenu.show(ctx, "PKCS#7/CMS Migration & Conversion", List.of(
                "Analyze PKCS#7/CMS File",
                "Convert PKCS#7/CMS to JOSE",
                "Migrate PKCS#7/CMS to JOSE (analyze + convert)"), choice -> {
                    switch (choice) {
                        // A new workflow instance is built for every choice, so nothing from an
                        // earlier run is carried in its fields.
                        case 1 -> new AnalyzeWorkflow().execute(ctx);
                        case 2 -> new ConvertWorkflow(false).execute(ctx);
                        // This is the same class as entry 2; the true flag switches the SDK call
                        // to performMigrationWorkflow, whose result can carry an analysis.
                        case 3 -> new ConvertWorkflow(true).execute(ctx);
                        default -> { }
                    }
                });
    }

    /**
     * Carries what collectInputs gathered to performOperation and displayResult, which cast the
     * OperationInputs back to this record.
     */
    private record AnalyzeInputs(Path inputFile) implements OperationInputs {
    }

    /**
     * Holds the prepared conversion request alongside both paths, so performOperation needs no
     * further prompts.
     */
    private record ConvertInputs(Path inputFile, Path outputFile, Pkcs7ConversionStreamRequest request)
            implements OperationInputs {
    }

    private static final class AnalyzeWorkflow extends CryptoOperationWorkflow<Pkcs7AnalysisResponse> {
        @Override
        protected String getOperationName() {
            return "Analyze PKCS#7/CMS File";
        }

        @Override
        protected OperationInputs collectInputs(SessionContext context) {
            // A null path means the user cancelled, and it is passed on as null inputs.
            Path in = context.getInputReader().readExistingFilePathWithCancel("PKCS#7/CMS file (DER or PEM): ");
            return in == null ? null : new AnalyzeInputs(in);
        }

        @Override
        protected Pkcs7AnalysisResponse performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception {
            TerminalUtils.println();
            TerminalUtils.printStatus("Analyzing...", TerminalUtils.StatusIcon.INFO);
            return sdk.analyzePkcs7Stream(((AnalyzeInputs) inputs).inputFile().toFile());
        }

        @Override
        protected void displayResult(Pkcs7AnalysisResponse result, OperationInputs inputs, SessionContext context) {
            TerminalUtils.println();
            TerminalUtils.printStatus("Analysis complete", TerminalUtils.StatusIcon.SUCCESS);
            displayAnalysis(result);
            TerminalUtils.println("  Input:         " + ((AnalyzeInputs) inputs).inputFile());
        }

        @Override
        protected String extractErrorMessage(Exception e) {
            return SdkErrorHandler.extractMessage(e);
        }
    }

    /** Conversion alone, or with {@code migration} the SDK's analyze-then-convert workflow. */
    private static final class ConvertWorkflow extends CryptoOperationWorkflow<MigrationWorkflowResult> {
        /**
         * Set once at construction; true gives the migration title and SDK call, and false gives
         * plain conversion.
         */
        private final boolean migration;

        ConvertWorkflow(boolean migration) {
            this.migration = migration;
        }

        @Override
        protected String getOperationName() {
            return migration ? "Migrate PKCS#7/CMS to JOSE" : "Convert PKCS#7/CMS to JOSE";
        }

        @Override
        protected OperationInputs collectInputs(SessionContext context) {
            InputReader input = context.getInputReader();
            Path in = input.readExistingFilePathWithCancel("PKCS#7/CMS file (DER or PEM): ");
            if (in == null) {
                return null;
            }

            TerminalUtils.println();
            TerminalUtils.println("  Target JOSE format:");
            // The menu lists every TargetFormatEnum constant in declaration order, numbered from
            // 1, so the chosen number maps back by index.
            List<Pkcs7ConversionStreamRequest.TargetFormatEnum> formats =
                    List.of(Pkcs7ConversionStreamRequest.TargetFormatEnum.values());
            for (int i = 0; i < formats.size(); i++) {
                TerminalUtils.println("  " + (i + 1) + ". " + formats.get(i));
            }
            // Enter gives 1, the first constant; the chosen number minus one indexes formats
            // below, so 2 selects formats.get(1).
            Integer format = input.readIntWithCancel("Target format [1-" + formats.size() + ", Enter=1]: ",
                    1, formats.size(), 1);
            if (format == null) {
                return null;
            }

            // Needed only for enveloped (encrypted) input; signed-only data converts without one.
            String kid = input.readLine("Decryption key ID for enveloped data (Enter=none, 'cancel'=back): ");
            // Blank input is kept and later becomes a null decryption key ID; only a null read or
            // the word cancel, in any case and with any surrounding spaces, aborts.
            if (kid == null || kid.trim().equalsIgnoreCase("cancel")) {
                return null;
            }

            // The default output sits beside the input with ".jose" added, so /data/msg.p7m
            // suggests /data/msg.p7m.jose.
            Path suggestion = in.resolveSibling(in.getFileName() + ".jose");
            while (true) {
                String answer = input.readLine("Output file [Enter=" + suggestion + "]: ");
                if (answer == null || answer.trim().equalsIgnoreCase("cancel")) {
                    return null;
                }
                Path out = answer.isBlank() ? suggestion : Path.of(answer.trim());
                // Only an existing file sends the prompt round again; any other path, typed or the
                // default, is accepted here.
                if (!Files.exists(out)) {
                    // The request is built only once the output is settled; a blank key ID becomes
                    // null, and otherwise the trimmed value is used.
                    Pkcs7ConversionStreamRequest request = new Pkcs7ConversionStreamRequest()
                            .decryptionKid(kid.isBlank() ? null : kid.trim())
                            .targetFormat(formats.get(format - 1));
                    return new ConvertInputs(in, out, request);
                }
                TerminalUtils.printStatus("File already exists: " + out + ". Choose another name.",
                        TerminalUtils.StatusIcon.ERROR);
            }
        }

        @Override
        protected MigrationWorkflowResult performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception {
            ConvertInputs c = (ConvertInputs) inputs;
            TerminalUtils.println();
            TerminalUtils.printStatus("Converting...", TerminalUtils.StatusIcon.INFO);
            if (migration) {
                // Migration hands the SDK the input, the request and the output in one call.
                return sdk.performMigrationWorkflow(c.inputFile().toFile(), c.request(), c.outputFile().toFile());
            }
            // Plain conversion wraps the conversion result with a null first argument, so
            // displayResult can serve both modes from one result type.
            return new MigrationWorkflowResult(null,
                    sdk.convertPkcs7ToJoseStream(c.request(), c.inputFile().toFile(), c.outputFile().toFile()));
        }

        @Override
        protected void displayResult(MigrationWorkflowResult result, OperationInputs inputs, SessionContext context) {
            ConvertInputs c = (ConvertInputs) inputs;
            TerminalUtils.println();
            TerminalUtils.printStatus("Converted to JOSE successfully!", TerminalUtils.StatusIcon.SUCCESS);
            // The analysis section is skipped when it is null, as it is expected to be after the
            // plain-conversion path.
            if (result.getAnalysis() != null) {
                displayAnalysis(result.getAnalysis());
            }
            TerminalUtils.println("  Input:         " + c.inputFile());
            // Prefers the output reported in the result, and falls back to the path the user chose
            // when that is null.
            TerminalUtils.println("  Output:        " + (result.getJoseOutput() != null ? result.getJoseOutput() : c.outputFile()));
            if (result.requiresKeyImport()) {
                TerminalUtils.println();
                TerminalUtils.printStatus("The source names signer or recipient keys; import them to keep using them.",
                        TerminalUtils.StatusIcon.INFO);
            }
        }

        /** A conversion refused by the Capability Grant gate gets the grant orientation added. */
        @Override
        protected String extractErrorMessage(Exception e) {
            // The base message comes from SdkErrorHandler for any exception. Only an
            // AnkaSecureSdkException is checked for a grant hint, which, when present, is appended
            // on its own indented line; otherwise nothing is added.
            String message = SdkErrorHandler.extractMessage(e);
            if (e instanceof AnkaSecureSdkException ex) {
                message += SdkErrorHandler.pkcs7ConversionGrantHint(ex).map(hint -> "\n  " + hint).orElse("");
            }
            return message;
        }
    }

    /** The analysis, section by section; absent sections are left out. */
    private static void displayAnalysis(Pkcs7AnalysisResponse r) {
        // Each section has its own null check, so a partial response still prints whatever it
        // carries.
        if (r.getDetectedFormat() != null) {
            TerminalUtils.println("  Standard:      " + r.getDetectedFormat().getStandard());
            TerminalUtils.println("  Structure:     " + r.getDetectedFormat().getStructure());
            TerminalUtils.println("  Content type:  " + r.getDetectedFormat().getContentTypeOID());
            TerminalUtils.println("  Encoding:      " + r.getDetectedFormat().getEncoding());
        }
        List<SignerMetadata> signers = r.getSigners();
        // A missing signer list prints a count of 0 instead of failing, and recipients below work
        // the same way.
        TerminalUtils.println("  Signers:       " + (signers == null ? 0 : signers.size()));
        if (signers != null) {
            for (SignerMetadata s : signers) {
                TerminalUtils.println("    - signer[" + s.getIndex() + "] " + s.getSignatureAlgorithm()
                        + " / issuer=" + s.getIssuerDN() + " / serial=" + s.getSerialNumber());
            }
        }
        List<RecipientMetadata> recipients = r.getRecipients();
        TerminalUtils.println("  Recipients:    " + (recipients == null ? 0 : recipients.size()));
        if (recipients != null) {
            for (RecipientMetadata rm : recipients) {
                TerminalUtils.println("    - recipient[" + rm.getIndex() + "] " + rm.getKeyEncryptionAlgorithm()
                        + " / issuer=" + rm.getIssuerDN() + " / serial=" + rm.getSerialNumber());
            }
        }
        if (r.getEncryption() != null) {
            TerminalUtils.println("  Content enc.:  " + r.getEncryption().getContentEncryptionAlgorithm()
                    + " (iv " + r.getEncryption().getIvLength() + " bytes)");
        }
        if (r.getSupportStatus() != null) {
            TerminalUtils.println("  Supported:     " + r.getSupportStatus().getSupported());
            // Reasons print only when supported is explicitly false; a null value prints as null
            // with no reasons.
            if (Boolean.FALSE.equals(r.getSupportStatus().getSupported())) {
                TerminalUtils.println("  Reasons:       " + r.getSupportStatus().getReasons());
            }
        }
        if (r.getRecommendations() != null) {
            TerminalUtils.println("  Migration:     " + r.getRecommendations().getMigrationPath()
                    + " (complexity " + r.getRecommendations().getEstimatedComplexity() + ")");
            // Only the count of required keys is shown, not the keys themselves.
            if (r.getRecommendations().getRequiredKeys() != null) {
                TerminalUtils.println("  Required keys: " + r.getRecommendations().getRequiredKeys().size());
            }
        }
    }
}
