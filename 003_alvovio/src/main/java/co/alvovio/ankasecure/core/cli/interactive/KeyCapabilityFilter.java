package co.alvovio.ankasecure.core.cli.interactive;

/**
 * The key operation a key must offer to be listed for a prompt.
 */
public enum KeyCapabilityFilter {
    /** Every key is listed. */
    ANY(null),
    ENCRYPT("encrypt"),
    SIGN("sign");

    /** The key_ops value required, or null for {@link #ANY}. */
    private final String requiredOperation;

    KeyCapabilityFilter(String requiredOperation) {
        this.requiredOperation = requiredOperation;
    }

    public String getRequiredOperation() {
        return requiredOperation;
    }
}
