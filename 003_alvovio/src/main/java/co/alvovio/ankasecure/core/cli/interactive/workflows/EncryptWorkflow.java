/*
 * Encrypts a file through the shared flow: collectInputs first selects an encryption key ID,
 * handing the SDK to the key selector, then asks for input and output paths; performOperation
 * passes the key ID and both paths to the SDK's encryptFile, and displayResult reports the
 * EncryptResult with the same three values. A null from either prompt cancels the run before any
 * SDK call.
 */
package co.alvovio.ankasecure.core.cli.interactive.workflows;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.interactive.KeySelectionHelper;
import co.alvovio.ankasecure.core.cli.interactive.ui.FileIOCollector;
import co.alvovio.ankasecure.core.cli.interactive.ui.ResultDisplayer;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.EncryptResult;

/**
 * Workflow for encrypting files.
 * 
 * <p>Uses {@link FileIOCollector} for file paths and {@link ResultDisplayer} for results.
 */
public class EncryptWorkflow extends CryptoOperationWorkflow<EncryptResult> {
    
    @Override
    protected String getOperationName() {
        return "Encrypt File";
    }
    
    @Override
    protected OperationInputs collectInputs(SessionContext context) throws Exception {
        // Collect recipient key ID
        String kid = KeySelectionHelper.selectEncryptionKey(
                "Key ID for encryption: ",
                context.getInputReader(),
                context.getSdk());
        if (kid == null) {
            return null;
        }
        // Separates the key prompt from the path prompts; reached only after a key was chosen.
        TerminalUtils.println();
        
        // Collect file paths using unified collector
        FileIOCollector.FilePaths paths = FileIOCollector.collectEncryptionPaths(
                context.getInputReader());
        if (paths == null) {
            return null;
        }
        
        return new EncryptionInputs(kid, paths.getInputFile(), paths.getOutputFile());
    }
    
    @Override
    protected EncryptResult performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception {
        // The cast matches what collectInputs returns; execute skips this call when inputs are
        // null.
        EncryptionInputs encInputs = (EncryptionInputs) inputs;
        
        // Add spacing before SDK output
        TerminalUtils.println();
        
        return sdk.encryptFile(
                encInputs.getKeyId(), 
                encInputs.getInputFile(),
                encInputs.getOutputFile());
    }
    
    @Override
    protected void displayResult(EncryptResult result, OperationInputs inputs, SessionContext context) {
        // displayResult gets the same inputs object as performOperation, so the key ID and paths
        // shown are the ones the SDK received.
        EncryptionInputs encInputs = (EncryptionInputs) inputs;
        ResultDisplayer.displayEncryptionResult(
                result,
                encInputs.getKeyId(),
                encInputs.getInputFile(),
                encInputs.getOutputFile());
    }
}
