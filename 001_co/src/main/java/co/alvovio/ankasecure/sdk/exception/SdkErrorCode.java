package co.alvovio.ankasecure.sdk.exception;

/**
 * Machine-readable classification of an SDK failure, exposed via {@link AnkaSecureSdkException#getErrorCode()}.
 */
public enum SdkErrorCode {
    /**
     * Callers switch on these constants, so renaming or removing one breaks them.
     */
    TIMEOUT,
    IO,
    HTTP,
    /**
     * Constructors that take no explicit code assign this default.
     */
    UNKNOWN,
    /**
     * A cross-kid rotation whose old and new key ids are identical.
     */
    REENCRYPT_DEGENERATE_SAME_KID,

    /**
     * A re-encryption result that cannot be represented in compact serialization because it has multiple recipients.
     */
    MULTIRECIPIENT_NOT_COMPACT_REPRESENTABLE,

    /**
     * The stateful (hash-based) signing key has no signatures left.
     */
    STATEFUL_KEY_EXHAUSTED,

    /**
     * The stateful signing key is in use by another signing operation; retry later.
     */
    STATEFUL_KEY_BUSY,

    /**
     * Local JOSE input (JWE / JWS) is malformed and was refused before any request.
     */
    MALFORMED_JOSE_INPUT
}
