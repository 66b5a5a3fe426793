/*
 * Verifies a signed .jws file through the shared flow: collectInputs asks only for an existing
 * signature file path, performOperation passes that path alone to the SDK's verifySignature, and
 * displayResult gives the result and the path to ResultDisplayer. Unlike the other workflows, no
 * key ID or output path is collected; the SDK call receives only the file.
 */
package co.alvovio.ankasecure.core.cli.interactive.workflows;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.interactive.ui.ResultDisplayer;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;

import java.nio.file.Path;

/**
 * Workflow for verifying file signatures.
 * 
 * <p>Uses {@link ResultDisplayer} for consistent result formatting.
 * <p>
 * Note: Input (signature file) is already .jws signed and contains all metadata.
 */
public class VerifyWorkflow extends CryptoOperationWorkflow<VerifySignatureResult> {
    
    /**
     * Verification-specific inputs.
     */
    public static class VerificationInputs implements OperationInputs {
        /**
         * Fixed at construction; the only value passed on to the SDK and to the result display.
         */
        private final Path signatureFile;
        
        public VerificationInputs(Path signatureFile) {
            this.signatureFile = signatureFile;
        }
        
        public Path getSignatureFile() { return signatureFile; }
    }
    
    @Override
    protected String getOperationName() {
        return "Verify Signature";
    }
    
    @Override
    protected OperationInputs collectInputs(SessionContext context) throws Exception {
        Path signatureFile = context.getInputReader().readExistingFilePathWithCancel(
                "Signature file (.jws): ");
        // A null path is treated as cancellation, so execute returns without an SDK call and still
        // waits for Enter.
        if (signatureFile == null) {
            return null;
        }
        return new VerificationInputs(signatureFile);
    }
    
    @Override
    protected VerifySignatureResult performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception {
        // The cast matches the VerificationInputs built by collectInputs.
        VerificationInputs verInputs = (VerificationInputs) inputs;
        
        // Add spacing before status message
        TerminalUtils.println();
        
        // Printed before the SDK call, so it appears even when verification throws and execute
        // then shows the error.
        TerminalUtils.printStatus("Verifying signature...", TerminalUtils.StatusIcon.INFO);
        return sdk.verifySignature(verInputs.getSignatureFile());
    }
    
    @Override
    protected void displayResult(VerifySignatureResult result, OperationInputs inputs, SessionContext context) {
        VerificationInputs verInputs = (VerificationInputs) inputs;
        ResultDisplayer.displayVerificationResult(result, verInputs.getSignatureFile());
    }
}
