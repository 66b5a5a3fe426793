/*
 * Holds the three values one encryption run needs, fixed at construction: the recipient key id,
 * the file to read and the file to write.
 */
package co.alvovio.ankasecure.core.cli.interactive.workflows;

import java.nio.file.Path;

/**
 * Encryption-specific inputs: the recipient key and the two files.
 */
public class EncryptionInputs implements OperationInputs {
    private final String keyId;
    private final Path inputFile;
    private final Path outputFile;

    /**
     * Stores the arguments as given, with no checks on null or on the files.
     */
    public EncryptionInputs(String keyId, Path inputFile, Path outputFile) {
        this.keyId = keyId;
        this.inputFile = inputFile;
        this.outputFile = outputFile;
    }

    public String getKeyId() { return keyId; }

    public Path getInputFile() { return inputFile; }

    public Path getOutputFile() { return outputFile; }
}
