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
    MULTIRECIPIENT_NOT_COMPACT_REPRESENTABLE
}
