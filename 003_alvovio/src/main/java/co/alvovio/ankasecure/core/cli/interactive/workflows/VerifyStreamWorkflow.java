/*
 * Runs the streaming verification variant of the crypto workflow. collectInputs asks for an
 * existing data file and then an existing signature file, and returns null if either prompt is
 * cancelled. performOperation passes both paths to the SDK's streaming verify. displayResult shows
 * the verdict against the signature file. No key prompt appears, because the call takes only the
 * two files.
 */
package co.alvovio.ankasecure.core.cli.interactive.workflows;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.interactive.ui.ResultDisplayer;
import co.alvovio.ankasecure.core.cli.util.SdkErrorHandler;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;

import java.nio.file.Path;

/**
 * Workflow for verifying a detached signature over a large file by streaming the data. The key is
 * read from the signature.
 */
public class VerifyStreamWorkflow extends CryptoOperationWorkflow<VerifySignatureResult> {

    /** The signed data and its detached signature. */
    public record StreamVerificationInputs(Path dataFile, Path signatureFile) implements OperationInputs {
    }

    @Override
    protected String getOperationName() {
        return "Verify Signature (Streaming)";
    }

    @Override
    protected OperationInputs collectInputs(SessionContext context) throws Exception {
        // The data file is asked for first and must exist; a null answer cancels before the
        // signature is requested.
        Path data = context.getInputReader().readExistingFilePathWithCancel("Data file: ");
        if (data == null) {
            return null;
        }
        // The signature file must also exist; cancelling here discards the data path already
        // chosen.
        Path signature = context.getInputReader().readExistingFilePathWithCancel("Signature file (.jwst): ");
        if (signature == null) {
            return null;
        }
        // Both paths are known to exist at this point, since the reader returned them rather than
        // null.
        return new StreamVerificationInputs(data, signature);
    }

    @Override
    protected VerifySignatureResult performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception {
        StreamVerificationInputs ver = (StreamVerificationInputs) inputs;
        TerminalUtils.println();
        TerminalUtils.printStatus("Verifying signature...", TerminalUtils.StatusIcon.INFO);
        // Only the two files are sent; no key id is passed, so the SDK works out the key from the
        // signature.
        return sdk.verifySignatureStream(ver.dataFile(), ver.signatureFile());
    }

    @Override
    protected void displayResult(VerifySignatureResult result, OperationInputs inputs, SessionContext context) {
        // The result is shown against the signature file, not the data file.
        ResultDisplayer.displayVerificationResult(result, ((StreamVerificationInputs) inputs).signatureFile());
    }

    @Override
    protected String extractErrorMessage(Exception e) {
        return SdkErrorHandler.extractMessage(e);
    }
}
