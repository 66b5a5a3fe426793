package co.alvovio.ankasecure.core.cli.interactive.workflows;

/**
 * Marker for the inputs a {@link CryptoOperationWorkflow} collects and hands to its operation.
 */
public interface OperationInputs {
}
