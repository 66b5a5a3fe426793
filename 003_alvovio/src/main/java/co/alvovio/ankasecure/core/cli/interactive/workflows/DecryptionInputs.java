/*
 * Holds the three values one decryption run needs, fixed at construction: the file to read, the
 * file to write and the recipient kid to decrypt for.
 */
package co.alvovio.ankasecure.core.cli.interactive.workflows;

import java.nio.file.Path;

/**
 * Decryption-specific inputs. A null recipient kid means the token's only recipient.
 */
public class DecryptionInputs implements OperationInputs {
    private final Path inputFile;
    private final Path outputFile;
    private final String recipientKid;

    /**
     * Stores the arguments as given, with no checks on null or on the files.
     */
    public DecryptionInputs(Path inputFile, Path outputFile, String recipientKid) {
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.recipientKid = recipientKid;
    }

    public Path getInputFile() { return inputFile; }

    public Path getOutputFile() { return outputFile; }

    public String getRecipientKid() { return recipientKid; }
}
