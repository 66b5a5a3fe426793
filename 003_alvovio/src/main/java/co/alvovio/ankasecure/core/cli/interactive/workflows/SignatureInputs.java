/*
 * Holds the four values one signing run needs, fixed at construction: key id, input file, output
 * file and optional JWS serialization.
 */
package co.alvovio.ankasecure.core.cli.interactive.workflows;

import co.alvovio.ankasecure.sdk.model.JwsSerialization;

import java.nio.file.Path;

/**
 * Signing-specific inputs. A null serialization lets the server choose the form.
 */
public class SignatureInputs implements OperationInputs {
    private final String keyId;
    private final Path inputFile;
    private final Path outputFile;
    private final JwsSerialization serialization;

    /**
     * Stores the arguments as given, with no checks; a null serialization is kept as null rather
     * than replaced by a default.
     */
    public SignatureInputs(String keyId, Path inputFile, Path outputFile, JwsSerialization serialization) {
        this.keyId = keyId;
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.serialization = serialization;
    }

    public String getKeyId() { return keyId; }

    public Path getInputFile() { return inputFile; }

    public Path getOutputFile() { return outputFile; }

    public JwsSerialization getSerialization() { return serialization; }
}
