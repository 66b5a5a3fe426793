/*
 * Signs a file through the shared flow: collectInputs gathers a signing key ID, input and output
 * paths and a JWS serialization choice, performOperation picks one of two SDK signing calls from
 * that choice, and displayResult reports the SignResult with the key ID and paths. A null key ID
 * or null paths cancels the run before any SDK call. The serialization is not checked for
 * cancellation, so a null value passes through to performOperation.
 */
package co.alvovio.ankasecure.core.cli.interactive.workflows;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.interactive.CryptoInputHelper;
import co.alvovio.ankasecure.core.cli.interactive.KeySelectionHelper;
import co.alvovio.ankasecure.core.cli.interactive.ui.FileIOCollector;
import co.alvovio.ankasecure.core.cli.interactive.ui.ResultDisplayer;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.JwsSerialization;
import co.alvovio.ankasecure.sdk.model.SignResult;

/**
 * Workflow for signing files.
 * 
 * <p>Uses {@link FileIOCollector} for file paths and {@link ResultDisplayer} for results.
 */
public class SignWorkflow extends CryptoOperationWorkflow<SignResult> {
    
    @Override
    protected String getOperationName() {
        return "Sign File";
    }
    
    @Override
    protected OperationInputs collectInputs(SessionContext context) throws Exception {
        // Collect signing key ID
        String kid = KeySelectionHelper.selectSigningKey(
                "Private key ID: ",
                context.getInputReader(),
                context.getSdk());
        if (kid == null) {
            return null;
        }
        // Separates the key prompt from the path prompts; reached only after a key was chosen.
        TerminalUtils.println();
        
        // Collect file paths using unified collector
        FileIOCollector.FilePaths paths = FileIOCollector.collectSignaturePaths(
                context.getInputReader());
        if (paths == null) {
            return null;
        }
        
        // Collect serialization format
        JwsSerialization serialization = CryptoInputHelper.selectSerialization(context.getInputReader());
        
        // The serialization is stored even when null, and performOperation treats null as the
        // choice of signFile over signFileCompact.
        return new SignatureInputs(kid, paths.getInputFile(), paths.getOutputFile(), serialization);
    }
    
    @Override
    protected SignResult performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception {
        // The cast matches what collectInputs returns; execute skips this call when inputs are
        // null.
        SignatureInputs sigInputs = (SignatureInputs) inputs;
        JwsSerialization serialization = sigInputs.getSerialization();
        
        // Add spacing before SDK output
        TerminalUtils.println();
        
        // An explicit serialization selects the compact signing call
        if (serialization != null) {
            return sdk.signFileCompact(
                    sigInputs.getKeyId(),
                    sigInputs.getInputFile(),
                    sigInputs.getOutputFile(),
                    serialization);
        } else {
            // With no serialization the plain signFile call is used, which takes only the key ID
            // and the two paths.
            return sdk.signFile(
                    sigInputs.getKeyId(),
                    sigInputs.getInputFile(),
                    sigInputs.getOutputFile());
        }
    }
    
    @Override
    protected void displayResult(SignResult result, OperationInputs inputs, SessionContext context) {
        SignatureInputs sigInputs = (SignatureInputs) inputs;
        // The key ID shown comes from the collected inputs, not from the SignResult.
        ResultDisplayer.displaySigningResult(
                result,
                sigInputs.getKeyId(),
                sigInputs.getInputFile(),
                sigInputs.getOutputFile());
    }
}
