package co.alvovio.ankasecure.sdk.model.warning;

/**
 * A warning the server attached to a cryptographic operation. Sealed: callers switch over the
 * permitted kinds without a default.
 */
public sealed interface CryptoWarning permits KeyExpirationWarning, UsageLimitWarning, GenericWarning {

    /** How urgent the warning is. */
    WarningSeverity severity();

    /** Human-readable warning text. */
    String message();

    /** What the user should do about it. */
    String recommendedAction();
}
