package co.alvovio.ankasecure.sdk.model.warning;

/**
 * The key used is approaching its usage limit.
 *
 * @param invocationCount the invocation count the server reported
 */
public record UsageLimitWarning(int invocationCount) implements CryptoWarning {

    @Override
    public WarningSeverity severity() {
        return WarningSeverity.WARNING;
    }

    @Override
    public String message() {
        return "Key usage limit approaching: " + invocationCount + " invocations";
    }

    @Override
    public String recommendedAction() {
        return "Rotate the key before its usage limit is reached";
    }
}
