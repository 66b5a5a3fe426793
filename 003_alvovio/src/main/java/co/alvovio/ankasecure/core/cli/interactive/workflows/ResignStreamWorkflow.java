/*
 * Runs the streaming re-sign variant of the crypto workflow. collectInputs asks for the new
 * signing key, the existing detached signature, the data and output paths, and finally the signer
 * to replace. It returns null at the first cancelled prompt. The answers are packed into a
 * StreamResignInputs that wraps a ResignInputs. performOperation and displayResult cast back to
 * that record, so they rely on collectInputs having built it.
 */
package co.alvovio.ankasecure.core.cli.interactive.workflows;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.interactive.KeySelectionHelper;
import co.alvovio.ankasecure.core.cli.interactive.MultiKeyTokenPrompt;
import co.alvovio.ankasecure.core.cli.interactive.ui.FileIOCollector;
import co.alvovio.ankasecure.core.cli.interactive.ui.ResultDisplayer;
import co.alvovio.ankasecure.core.cli.util.SdkErrorHandler;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.ResignResult;

import java.nio.file.Path;

/**
 * Workflow for replacing a detached signature over a large file with one by a new key. The old
 * signature is verified by the server before the data is signed again.
 */
public class ResignStreamWorkflow extends CryptoOperationWorkflow<ResignResult> {

    /** The existing detached signature beside the re-signing inputs. */
    public record StreamResignInputs(Path oldSignatureFile, ResignInputs resign) implements OperationInputs {
    }

    @Override
    protected String getOperationName() {
        return "Re-sign File (Streaming)";
    }

    /**
     * New key, old signature, then data and new signature; the signer to replace is read from the
     * old signature.
     */
    @Override
    protected OperationInputs collectInputs(SessionContext context) throws Exception {
        String newKid = KeySelectionHelper.selectSigningKey(
                "New private key ID: ", context.getInputReader(), context.getSdk());
        if (newKid == null) {
            return null;
        }
        TerminalUtils.println();

        // The old signature must be an existing file; null means the user cancelled, which ends
        // collection.
        Path oldSignature = context.getInputReader().readExistingFilePathWithCancel("Existing signature file (.jwst): ");
        if (oldSignature == null) {
            return null;
        }
        // The suffix is handed to the path collector for the new signature output, kept apart from
        // the old .jwst file.
        FileIOCollector.FilePaths paths = FileIOCollector.collectSignaturePaths(context.getInputReader(), ".resigned.jwst");
        if (paths == null) {
            return null;
        }
        // The signer prompt runs last and reads the old signature file, so that path must already
        // be known; its kid may be null.
        MultiKeyTokenPrompt.Choice source = MultiKeyTokenPrompt.signerToReplace(oldSignature, context.getInputReader());
        if (source.cancelled()) {
            return null;
        }
        // The old signature path sits beside the plain re-sign inputs, because the streaming call
        // needs it as a separate argument.
        return new StreamResignInputs(oldSignature,
                new ResignInputs(newKid, source.kid(), paths.getInputFile(), paths.getOutputFile()));
    }

    @Override
    protected ResignResult performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception {
        StreamResignInputs in = (StreamResignInputs) inputs;
        TerminalUtils.println();
        TerminalUtils.printStatus("Re-signing...", TerminalUtils.StatusIcon.INFO);
        // The old signature goes first, then new key, signer to replace, data file and new
        // signature file, all taken from the nested record.
        return sdk.resignFileStream(in.oldSignatureFile(), in.resign().newKid(), in.resign().sourceKid(),
                in.resign().inputFile(), in.resign().outputFile());
    }

    @Override
    protected void displayResult(ResignResult result, OperationInputs inputs, SessionContext context) {
        StreamResignInputs in = (StreamResignInputs) inputs;
        // The summary names the old signature file as the source and the output file as the new
        // signature.
        ResultDisplayer.displayResigningResult(result, in.resign().newKid(), in.oldSignatureFile(),
                in.resign().outputFile());
        // A second display lists the signers, built from the result, the old signature file and
        // the new key id.
        ResultDisplayer.displayResignedSignersFromToken(result, in.oldSignatureFile(), in.resign().newKid());
    }

    @Override
    protected String extractErrorMessage(Exception e) {
        return SdkErrorHandler.extractMessage(e);
    }
}
