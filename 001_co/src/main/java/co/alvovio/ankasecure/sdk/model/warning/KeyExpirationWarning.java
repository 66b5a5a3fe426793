package co.alvovio.ankasecure.sdk.model.warning;

/**
 * The key used expires soon.
 *
 * @param daysRemaining days until the key expires
 */
public record KeyExpirationWarning(int daysRemaining) implements CryptoWarning {

    /** CRITICAL within 7 days, WARNING within 30 days, NOTICE beyond. */
    @Override
    public WarningSeverity severity() {
        if (daysRemaining <= 7) {
            return WarningSeverity.CRITICAL;
        }
        return daysRemaining <= 30 ? WarningSeverity.WARNING : WarningSeverity.NOTICE;
    }

    @Override
    public String message() {
        return "Key expires in " + daysRemaining + (daysRemaining == 1 ? " day" : " days");
    }

    @Override
    public String recommendedAction() {
        return "Rotate the key before it expires and re-encrypt or re-sign data under the new key";
    }
}
