package co.alvovio.ankasecure.core.cli.interactive.workflows;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.interactive.KeySelectionHelper;
import co.alvovio.ankasecure.core.cli.interactive.MultiKeyTokenPrompt;
import co.alvovio.ankasecure.core.cli.interactive.ui.FileIOCollector;
import co.alvovio.ankasecure.core.cli.interactive.ui.ResultDisplayer;
import co.alvovio.ankasecure.core.cli.util.SdkErrorHandler;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.ResignResult;

/**
 * Workflow for re-signing files with a different key.
 * 
 * <p>This workflow handles key rotation scenarios where files signed with
 * an old key need to be re-signed with a new key, preserving the payload
 * while updating the signature and kid.
 */
public class ResignWorkflow extends CryptoOperationWorkflow<ResignResult> {
    
    @Override
    protected String getOperationName() {
        return "Re-sign File (Key Rotation)";
    }
    
    /**
     * The order is new key, then paths, then the signer to replace. signerToReplace reads the
     * input file, so it must come after the paths. Any cancel returns null.
     */
    @Override
    protected OperationInputs collectInputs(SessionContext context) throws Exception {
        // Collect new key ID for signing
        String newKid = KeySelectionHelper.selectKey(
                "New private key ID: ",
                context.getInputReader(),
                context.getSdk(),
                true);
        if (newKid == null) {
            return null;
        }
        TerminalUtils.println();
        
        // Collect file paths using unified collector
        FileIOCollector.FilePaths paths = FileIOCollector.collectResigningPaths(
                context.getInputReader());
        if (paths == null) {
            return null;
        }
        
        // Determine which existing signer in the input file is replaced
        MultiKeyTokenPrompt.Choice source =
                MultiKeyTokenPrompt.signerToReplace(
                        paths.getInputFile(), context.getInputReader());
        if (source.cancelled()) {
            return null;
        }
        
        // Both kids are plain strings, so swapping them compiles silently. newKid is the key to
        // sign with, and sourceKid is the existing signer chosen from the input file.
        return new ResignInputs(newKid, source.kid(),
                paths.getInputFile(), paths.getOutputFile());
    }
    
    @Override
    protected ResignResult performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception {
        ResignInputs resign = (ResignInputs) inputs;
        
        TerminalUtils.println();
        // Printed before the SDK call, so the message appears even when re-signing then fails.
        TerminalUtils.printStatus("Re-signing...", TerminalUtils.StatusIcon.INFO);
        
        // Re-signing always uses the compact call. Unlike signing, there is no serialization
        // prompt.
        return sdk.resignFileCompact(
                resign.newKid(),
                resign.sourceKid(),
                resign.inputFile(),
                resign.outputFile());
    }
    
    @Override
    protected void displayResult(ResignResult result, OperationInputs inputs, SessionContext context) {
        ResignInputs resign = (ResignInputs) inputs;
        ResultDisplayer.displayResigningResult(
                result,
                resign.newKid(),
                resign.inputFile(),
                resign.outputFile());
    }
    
    /**
     * Only this workflow replaces the base message extraction. Its errors go through
     * SdkErrorHandler instead of the getMessage/toString fallback.
     */
    @Override
    protected String extractErrorMessage(Exception e) {
        // Use enhanced error extraction from SdkErrorHandler
        return SdkErrorHandler.extractMessage(e);
    }
}
