/*
 * Decrypts a file through the shared flow in CryptoOperationWorkflow: collectInputs asks for input
 * and output paths and then a recipient key chosen against the input file, performOperation passes
 * these to the SDK's decryptFile, and displayResult reports the returned metadata with both paths.
 * A cancel at either prompt makes collectInputs return null, which execute treats as a quiet exit
 * that still waits for Enter.
 */
package co.alvovio.ankasecure.core.cli.interactive.workflows;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.interactive.MultiKeyTokenPrompt;
import co.alvovio.ankasecure.core.cli.interactive.ui.FileIOCollector;
import co.alvovio.ankasecure.core.cli.interactive.ui.ResultDisplayer;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;

/**
 * Workflow for decrypting files.
 * 
 * <p>Uses {@link FileIOCollector} for file paths and {@link ResultDisplayer} for results.
 */
public class DecryptWorkflow extends CryptoOperationWorkflow<DecryptResultMetadata> {
    
    @Override
    protected String getOperationName() {
        return "Decrypt File";
    }
    
    @Override
    protected OperationInputs collectInputs(SessionContext context) throws Exception {
        // Collect file paths first
        FileIOCollector.FilePaths paths = FileIOCollector.collectDecryptionPaths(
                context.getInputReader());
        // A null means the user cancelled the path prompts; returning null stops execute before
        // any SDK call.
        if (paths == null) {
            return null;
        }
        
        // Determine which recipient key decrypts the input file
        MultiKeyTokenPrompt.Choice recipient =
                MultiKeyTokenPrompt.recipientToDecrypt(
                        paths.getInputFile(), context.getInputReader());
        // The recipient prompt reads the input file path, so it can only run after the paths are
        // collected.
        if (recipient.cancelled()) {
            return null;
        }
        
        return new DecryptionInputs(
                paths.getInputFile(),
                paths.getOutputFile(),
                recipient.kid());
    }
    
    @Override
    protected DecryptResultMetadata performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception {
        // The cast matches what collectInputs returns, and execute never calls this with null
        // inputs; any other type would throw ClassCastException, which execute shows as an error.
        DecryptionInputs decInputs = (DecryptionInputs) inputs;
        
        // Add spacing before SDK output
        TerminalUtils.println();
        
        return sdk.decryptFile(
                decInputs.getRecipientKid(),
                decInputs.getInputFile(),
                decInputs.getOutputFile());
    }
    
    @Override
    protected void displayResult(DecryptResultMetadata result, OperationInputs inputs, SessionContext context) {
        // These are the same inputs used for decryption, so the paths shown match the files
        // actually used.
        DecryptionInputs decInputs = (DecryptionInputs) inputs;
        ResultDisplayer.displayDecryptionResult(
                result,
                decInputs.getInputFile(),
                decInputs.getOutputFile());
    }
}
