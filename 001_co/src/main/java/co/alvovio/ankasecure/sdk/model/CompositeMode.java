package co.alvovio.ankasecure.sdk.model;

/**
 * Composite (hybrid) mode of a key or algorithm. Constant names equal the server's values.
 */
public enum CompositeMode {
    COMPOSITE_KEM_COMBINE,
    COMPOSITE_SIGNATURE,
    /** A value the server sent that this SDK does not know. */
    UNKNOWN
}
