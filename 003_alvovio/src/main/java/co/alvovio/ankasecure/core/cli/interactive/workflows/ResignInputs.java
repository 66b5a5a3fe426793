package co.alvovio.ankasecure.core.cli.interactive.workflows;

import java.nio.file.Path;

/**
 * Re-signing inputs. {@code sourceKid} is the existing signer to replace; null means the token's
 * only signer.
 */
public record ResignInputs(String newKid, String sourceKid, Path inputFile, Path outputFile)
        implements OperationInputs {
}
