/*
 * Decrypts a signed-then-encrypted file to a plaintext file and verifies the inner signature,
 * using the streaming or the compact SDK call chosen at construction. collectInputs gathers both
 * paths through FileIOCollector, then asks MultiKeyTokenPrompt which recipient key to use for the
 * chosen input, and returns null if either step is cancelled. performOperation makes the matching
 * SDK call, and displayResult hands the result and the output path to ResultDisplayer.
 */
package co.alvovio.ankasecure.core.cli.interactive.workflows;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.interactive.MultiKeyTokenPrompt;
import co.alvovio.ankasecure.core.cli.interactive.ui.FileIOCollector;
import co.alvovio.ankasecure.core.cli.interactive.ui.ResultDisplayer;
import co.alvovio.ankasecure.core.cli.util.SdkErrorHandler;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;

/**
 * Workflow for decrypting a signed-then-encrypted file and verifying the inner signature.
 */
public class DecryptVerifyWorkflow extends CryptoOperationWorkflow<DecryptVerifyResult> {

    /** True for the streaming call, false for the compact one. */
    private final boolean streaming;

    /**
     * StreamingHandler passes true here; the flag only changes the title and which SDK method is
     * called.
     */
    public DecryptVerifyWorkflow(boolean streaming) {
        this.streaming = streaming;
    }

    @Override
    protected String getOperationName() {
        return streaming ? "Decrypt + Verify File (Streaming)" : "Decrypt + Verify File";
    }

    @Override
    protected OperationInputs collectInputs(SessionContext context) throws Exception {
        // The plaintext suggestion strips the encryption extension, so secret.pdf.jwet suggests
        // secret.pdf, or secret.pdf.dec when secret.pdf already exists.
        FileIOCollector.FilePaths paths = FileIOCollector.collectDecryptionPaths(context.getInputReader());
        if (paths == null) {
            return null;
        }
        // The recipient prompt is given the chosen input file, so it has to follow the path
        // collection; a cancelled choice ends collection with null.
        MultiKeyTokenPrompt.Choice recipient =
                MultiKeyTokenPrompt.recipientToDecrypt(paths.getInputFile(), context.getInputReader());
        if (recipient.cancelled()) {
            return null;
        }
        // The argument order is input, output, then recipient key ID, which performOperation reads
        // back through the getters.
        return new DecryptionInputs(paths.getInputFile(), paths.getOutputFile(), recipient.kid());
    }

    @Override
    protected DecryptVerifyResult performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception {
        DecryptionInputs dec = (DecryptionInputs) inputs;
        TerminalUtils.println();
        TerminalUtils.printStatus("Decrypting and verifying...", TerminalUtils.StatusIcon.INFO);
        // Both variants take the same three arguments, so only the flag decides which call runs.
        return streaming
                ? sdk.decryptThenVerifyFileStream(dec.getRecipientKid(), dec.getInputFile(), dec.getOutputFile())
                : sdk.decryptThenVerifyFileCompact(dec.getRecipientKid(), dec.getInputFile(), dec.getOutputFile());
    }

    @Override
    protected void displayResult(DecryptVerifyResult result, OperationInputs inputs, SessionContext context) {
        ResultDisplayer.displayDecryptVerifyResult(result, ((DecryptionInputs) inputs).getOutputFile());
    }

    @Override
    protected String extractErrorMessage(Exception e) {
        return SdkErrorHandler.extractMessage(e);
    }
}
