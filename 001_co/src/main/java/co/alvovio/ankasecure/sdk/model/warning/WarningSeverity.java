package co.alvovio.ankasecure.sdk.model.warning;

/**
 * Severity of a {@link CryptoWarning}, most urgent first.
 */
public enum WarningSeverity {
    CRITICAL,
    WARNING,
    NOTICE,
    INFO
}
