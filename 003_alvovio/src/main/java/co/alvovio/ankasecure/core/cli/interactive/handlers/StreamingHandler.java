/*
 * Offers eight streaming file operations through the shared HandlerMenu loop and starts a fresh
 * workflow for each choice. Three nested classes subclass the encrypt, decrypt and sign workflows.
 * They replace only the title and the SDK call, and for encrypt and sign also the input
 * collection, which suggests a streaming output extension. The re-encrypt, sign-plus-encrypt and
 * decrypt-plus-verify entries reuse shared workflows with a true constructor argument. Verify and
 * re-sign use their dedicated streaming workflows as they stand.
 */
package co.alvovio.ankasecure.core.cli.interactive.handlers;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.interactive.KeySelectionHelper;
import co.alvovio.ankasecure.core.cli.interactive.ui.FileIOCollector;
import co.alvovio.ankasecure.core.cli.interactive.workflows.DecryptVerifyWorkflow;
import co.alvovio.ankasecure.core.cli.interactive.workflows.DecryptWorkflow;
import co.alvovio.ankasecure.core.cli.interactive.workflows.DecryptionInputs;
import co.alvovio.ankasecure.core.cli.interactive.workflows.EncryptWorkflow;
import co.alvovio.ankasecure.core.cli.interactive.workflows.EncryptionInputs;
import co.alvovio.ankasecure.core.cli.interactive.workflows.OperationInputs;
import co.alvovio.ankasecure.core.cli.interactive.workflows.ReencryptWorkflow;
import co.alvovio.ankasecure.core.cli.interactive.workflows.ResignStreamWorkflow;
import co.alvovio.ankasecure.core.cli.interactive.workflows.SessionContext;
import co.alvovio.ankasecure.core.cli.interactive.workflows.SignEncryptWorkflow;
import co.alvovio.ankasecure.core.cli.interactive.workflows.SignWorkflow;
import co.alvovio.ankasecure.core.cli.interactive.workflows.SignatureInputs;
import co.alvovio.ankasecure.core.cli.interactive.workflows.VerifyStreamWorkflow;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.SignResult;

import java.util.List;

/**
 * Main menu 7, Streaming Operations for large files: encryption, signatures and the combined
 * operations, each through the SDK's streaming calls so no file is held in memory.
 */
public class StreamingHandler {

    public void showMenu(SessionContext ctx) {
        // The list order fixes the numbers 1 to 8 used by the switch below.
        HandlerMenu.show(ctx, "Streaming Operations", List.of(
                "Encrypt File (Streaming)",
                "Decrypt File (Streaming)",
                "Re-encrypt File (Streaming)",
                "Sign File (Streaming, detached signature)",
                "Verify Signature (Streaming)",
                "Re-sign File (Streaming)",
                "Sign + Encrypt File (Streaming)",
                "Decrypt + Verify File (Streaming)"), choice -> {
                    switch (choice) {
                        case 1 -> new StreamEncryptWorkflow().execute(ctx);
                        case 2 -> new StreamDecryptWorkflow().execute(ctx);
                        case 3 -> new ReencryptWorkflow(true).execute(ctx);
                        case 4 -> new StreamSignWorkflow().execute(ctx);
                        case 5 -> new VerifyStreamWorkflow().execute(ctx);
                        case 6 -> new ResignStreamWorkflow().execute(ctx);
                        case 7 -> new SignEncryptWorkflow(true).execute(ctx);
                        // For DecryptVerifyWorkflow the true argument selects
                        // decryptThenVerifyFileStream over the compact call.
                        case 8 -> new DecryptVerifyWorkflow(true).execute(ctx);
                        default -> { }
                    }
                });
    }

    /** The encrypt workflow with the streaming call and a ".jwet" output suggestion. */
    private static final class StreamEncryptWorkflow extends EncryptWorkflow {
        @Override
        protected String getOperationName() {
            return "Encrypt File (Streaming)";
        }

        @Override
        protected OperationInputs collectInputs(SessionContext context) {
            // Key selection comes first; a null key ID is taken as cancel and stops before any
            // file prompt.
            String kid = KeySelectionHelper.selectEncryptionKey(
                    "Key ID for encryption: ", context.getInputReader(), context.getSdk());
            if (kid == null) {
                return null;
            }
            TerminalUtils.println();
            // The output suggestion is the input name plus ".jwet", so report.pdf gives
            // report.pdf.jwet. The collector rejects an output that already exists or whose parent
            // directory is missing, and returns null on cancel.
            FileIOCollector.FilePaths paths = FileIOCollector.collectEncryptionPaths(context.getInputReader(), ".jwet");
            // EncryptionInputs takes the key ID first, then the input and output, matching the
            // getters that performOperation reads.
            return paths == null ? null : new EncryptionInputs(kid, paths.getInputFile(), paths.getOutputFile());
        }

        @Override
        protected EncryptResult performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception {
            EncryptionInputs enc = (EncryptionInputs) inputs;
            TerminalUtils.println();
            // Only a blank line is printed before this streaming call, with no status line as in
            // the combined workflows.
            return sdk.encryptFileStream(enc.getKeyId(), enc.getInputFile(), enc.getOutputFile());
        }
    }

    /** The decrypt workflow with the streaming call. */
    private static final class StreamDecryptWorkflow extends DecryptWorkflow {
        @Override
        protected String getOperationName() {
            return "Decrypt File (Streaming)";
        }

        @Override
        protected DecryptResultMetadata performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception {
            // collectInputs is inherited from DecryptWorkflow, so this cast relies on that method
            // producing DecryptionInputs.
            DecryptionInputs dec = (DecryptionInputs) inputs;
            TerminalUtils.println();
            return sdk.decryptFileStream(dec.getRecipientKid(), dec.getInputFile(), dec.getOutputFile());
        }
    }

    /** The sign workflow with the streaming call, which writes a detached signature in its own form. */
    private static final class StreamSignWorkflow extends SignWorkflow {
        @Override
        protected String getOperationName() {
            return "Sign File (Streaming)";
        }

        @Override
        protected OperationInputs collectInputs(SessionContext context) {
            // As in encryption, a null signing key ID aborts before the path prompts.
            String kid = KeySelectionHelper.selectSigningKey(
                    "Private key ID: ", context.getInputReader(), context.getSdk());
            if (kid == null) {
                return null;
            }
            TerminalUtils.println();
            // Suggests the input name plus ".jwst" in place of the default ".jws", so data.bin
            // gives data.bin.jwst.
            FileIOCollector.FilePaths paths = FileIOCollector.collectSignaturePaths(context.getInputReader(), ".jwst");
            return paths == null ? null : new SignatureInputs(kid, paths.getInputFile(), paths.getOutputFile(), null);
        }

        @Override
        protected SignResult performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception {
            SignatureInputs sig = (SignatureInputs) inputs;
            TerminalUtils.println();
            // The key ID and both paths go to the SDK's streaming sign call, and the SignResult is
            // shown by the displayResult inherited from SignWorkflow.
            return sdk.signFileStream(sig.getKeyId(), sig.getInputFile(), sig.getOutputFile());
        }
    }
}
