/*
 * Runs the sign-then-encrypt variant of the crypto workflow. collectInputs asks for a signing key,
 * an encryption key and the file paths, and in non-streaming mode also an inner JWS serialization.
 * It returns null when a key or path prompt is cancelled. performOperation then calls one of three
 * SDK methods: the streaming one, or the compact one with or without the serialization argument.
 * The streaming flag is fixed per instance and shapes both the prompts and the call.
 */
package co.alvovio.ankasecure.core.cli.interactive.workflows;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.interactive.CryptoInputHelper;
import co.alvovio.ankasecure.core.cli.interactive.KeySelectionHelper;
import co.alvovio.ankasecure.core.cli.interactive.ui.FileIOCollector;
import co.alvovio.ankasecure.core.cli.interactive.ui.ResultDisplayer;
import co.alvovio.ankasecure.core.cli.util.SdkErrorHandler;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.JwsSerialization;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;

import java.nio.file.Path;

/**
 * Workflow for signing a file and encrypting the signed result into one JWE.
 */
public class SignEncryptWorkflow extends CryptoOperationWorkflow<SignEncryptResult> {

    /** The two keys, the files and the inner JWS serialization (null = server's choice). */
    public record SignEncryptInputs(String signKid, String encryptKid, Path inputFile, Path outputFile,
                                    JwsSerialization serialization) implements OperationInputs {
    }

    /** True for the streaming call; the streaming call takes no serialization. */
    private final boolean streaming;

    /**
     * The flag also decides the default output suffix and whether a serialization is asked for, so
     * it must match the SDK call made later.
     */
    public SignEncryptWorkflow(boolean streaming) {
        this.streaming = streaming;
    }

    @Override
    protected String getOperationName() {
        return streaming ? "Sign + Encrypt File (Streaming)" : "Sign + Encrypt File";
    }

    @Override
    protected OperationInputs collectInputs(SessionContext context) throws Exception {
        // The signing key is chosen first and the encryption key second; a null at either prompt
        // aborts collection.
        String signKid = KeySelectionHelper.selectSigningKey(
                "Private key ID for signing: ", context.getInputReader(), context.getSdk());
        if (signKid == null) {
            return null;
        }
        // The encryption key is picked from encryption keys, kept apart from the signing key
        // chosen above.
        String encryptKid = KeySelectionHelper.selectEncryptionKey(
                "Key ID for encryption: ", context.getInputReader(), context.getSdk());
        if (encryptKid == null) {
            return null;
        }
        TerminalUtils.println();

        // Streaming output gets the .jwet suffix and compact output gets .jwe, for example
        // input.txt leads to an output suggestion ending in .jwet when streaming.
        FileIOCollector.FilePaths paths =
                FileIOCollector.collectEncryptionPaths(context.getInputReader(), streaming ? ".jwet" : ".jwe");
        if (paths == null) {
            return null;
        }
        // No serialization prompt appears when streaming, so the record always holds null there;
        // in compact mode a null selection is also kept.
        JwsSerialization serialization =
                streaming ? null : CryptoInputHelper.selectSerialization(context.getInputReader());
        return new SignEncryptInputs(signKid, encryptKid, paths.getInputFile(), paths.getOutputFile(), serialization);
    }

    @Override
    protected SignEncryptResult performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception {
        SignEncryptInputs se = (SignEncryptInputs) inputs;
        TerminalUtils.println();
        TerminalUtils.printStatus("Signing and encrypting...", TerminalUtils.StatusIcon.INFO);
        // Streaming ignores the serialization field entirely and passes only keys and files.
        if (streaming) {
            return sdk.signThenEncryptFileStream(se.signKid(), se.encryptKid(), se.inputFile(), se.outputFile());
        }
        // A null serialization calls the four-argument overload, leaving the form to the server;
        // otherwise the chosen form is passed as a fifth argument.
        return se.serialization() == null
                ? sdk.signThenEncryptFileCompact(se.signKid(), se.encryptKid(), se.inputFile(), se.outputFile())
                : sdk.signThenEncryptFileCompact(se.signKid(), se.encryptKid(), se.inputFile(), se.outputFile(),
                        se.serialization());
    }

    @Override
    protected void displayResult(SignEncryptResult result, OperationInputs inputs, SessionContext context) {
        // Only the output path is needed for display, so the inputs are cast just to read it.
        ResultDisplayer.displaySignEncryptResult(result, ((SignEncryptInputs) inputs).outputFile());
    }

    @Override
    protected String extractErrorMessage(Exception e) {
        return SdkErrorHandler.extractMessage(e);
    }
}
