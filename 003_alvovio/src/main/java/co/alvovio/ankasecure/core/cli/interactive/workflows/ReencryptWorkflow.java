/*
 * Runs the re-encryption variant of the crypto workflow through four hooks. collectInputs prompts
 * for the new key, then the file paths, then the recipient to replace. It returns null at
 * whichever prompt is cancelled, and otherwise returns a ReencryptionInputs. performOperation
 * casts those inputs back, and displayResult casts them again, so both rely on collectInputs
 * having built them. The streaming flag is fixed per instance and picks both the title and which
 * SDK call runs.
 */
package co.alvovio.ankasecure.core.cli.interactive.workflows;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.AnkaSecureCLI;
import co.alvovio.ankasecure.core.cli.interactive.KeySelectionHelper;
import co.alvovio.ankasecure.core.cli.interactive.MultiKeyTokenPrompt;
import co.alvovio.ankasecure.core.cli.interactive.ui.FileIOCollector;
import co.alvovio.ankasecure.core.cli.interactive.ui.ResultDisplayer;
import co.alvovio.ankasecure.core.cli.util.SdkErrorHandler;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;

import java.nio.file.Path;

/**
 * Workflow for re-encrypting a file to a new key (key rotation) without exposing the plaintext.
 */
public class ReencryptWorkflow extends CryptoOperationWorkflow<ReencryptResult> {

    /** The new key, the recipient to replace (null = the token's only one) and the two files. */
    public record ReencryptionInputs(String newKid, String sourceKid, Path inputFile, Path outputFile)
            implements OperationInputs {
    }

    /** True for the streaming call, false for the SDK's choice by input format. */
    private final boolean streaming;

    /**
     * One flag per instance, so a given workflow object always runs the same variant and shows the
     * matching name from getOperationName.
     */
    public ReencryptWorkflow(boolean streaming) {
        this.streaming = streaming;
    }

    @Override
    protected String getOperationName() {
        return streaming ? "Re-encrypt File (Streaming)" : "Re-encrypt File (Key Rotation)";
    }

    /**
     * New key, then paths, then the recipient to replace, which is read from the chosen input.
     */
    @Override
    protected OperationInputs collectInputs(SessionContext context) throws Exception {
        // The key is asked for first; a null kid ends collection at once, before any path is
        // requested.
        String newKid = KeySelectionHelper.selectEncryptionKey(
                "New key ID for encryption: ", context.getInputReader(), context.getSdk());
        if (newKid == null) {
            return null;
        }
        TerminalUtils.println();

        // Paths come before the recipient choice because recipientToReplace reads the chosen input
        // file to find its recipients.
        FileIOCollector.FilePaths paths = FileIOCollector.collectReencryptionPaths(context.getInputReader());
        if (paths == null) {
            return null;
        }

        // A Choice either reports cancellation or carries a kid; that kid may be null, which is
        // passed on unchanged as sourceKid.
        MultiKeyTokenPrompt.Choice source =
                MultiKeyTokenPrompt.recipientToReplace(paths.getInputFile(), context.getInputReader());
        if (source.cancelled()) {
            return null;
        }
        return new ReencryptionInputs(newKid, source.kid(), paths.getInputFile(), paths.getOutputFile());
    }

    @Override
    protected ReencryptResult performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception {
        // The cast succeeds only for inputs built by collectInputs; any other OperationInputs
        // throws ClassCastException.
        ReencryptionInputs re = (ReencryptionInputs) inputs;
        TerminalUtils.println();
        TerminalUtils.printStatus("Re-encrypting...", TerminalUtils.StatusIcon.INFO);
        // Both SDK calls take the same four arguments in the same order, new key first; only the
        // flag decides between them.
        return streaming
                ? sdk.reencryptFileStream(re.newKid(), re.sourceKid(), re.inputFile(), re.outputFile())
                : sdk.reencryptFile(re.newKid(), re.sourceKid(), re.inputFile(), re.outputFile());
    }

    @Override
    protected void displayResult(ReencryptResult result, OperationInputs inputs, SessionContext context) {
        ReencryptionInputs re = (ReencryptionInputs) inputs;
        ResultDisplayer.displayReencryptionResult(result, re.newKid(), re.inputFile(), re.outputFile());
        // The migration notice is printed after the normal result, and only when the SDK result
        // reports migration mode.
        if (result.isMigrationMode()) {
            TerminalUtils.println();
            TerminalUtils.printStatus(AnkaSecureCLI.MSG.getString("migrationModeNotice"), TerminalUtils.StatusIcon.INFO);
        }
    }

    @Override
    protected String extractErrorMessage(Exception e) {
        // Error text comes from the shared SDK handler, the same as in the other workflows.
        return SdkErrorHandler.extractMessage(e);
    }
}
