package co.alvovio.ankasecure.sdk.model;

/**
 * How a key came into the key store. The constant name is sent as the listing filter.
 */
public enum KeyOrigin {
    GENERATED,
    IMPORTED,
    /** A value the server sent that this SDK does not know. */
    UNKNOWN
}
