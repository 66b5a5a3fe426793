package co.alvovio.ankasecure.sdk.model;

/**
 * What a file-writing operation does when its destination already exists.
 */
public enum OverwritePolicy {
    /** Refuse to replace an existing destination (the default). */
    FAIL_IF_EXISTS,
    /** Replace an existing destination, and reclaim a stale {@code .part} sidecar. */
    OVERWRITE
}
