package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;
import co.alvovio.ankasecure.sdk.model.warning.GenericWarning;
import co.alvovio.ankasecure.sdk.model.warning.KeyExpirationWarning;
import co.alvovio.ankasecure.sdk.model.warning.UsageLimitWarning;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses human-readable crypto warning text into a structured
 * {@link CryptoWarning} sum type.
 * <p>Handled patterns (case-insensitive):
 * <ul>
 *   <li>{@code "N day..."} (e.g. "Key will expire in 5 days") -> {@link KeyExpirationWarning}</li>
 *   <li>{@code "N invocation..."} or {@code "N operation..."} -> {@link UsageLimitWarning}</li>
 *   <li>Any other text -> {@link GenericWarning}</li>
 * </ul>
 *
 * @see KeyExpirationWarning
 * @see UsageLimitWarning
 * @see GenericWarning
 */
public final class WarningParser {

    /**
     * Digits must come directly before "day", with optional whitespace between. "5 days" and
     * "30DAYS" match; "day 5" does not.
     */
    private static final Pattern dayPattern =
            Pattern.compile("(\\d+)\\s*day", Pattern.CASE_INSENSITIVE);
    private static final Pattern usagePattern =
            Pattern.compile("(\\d+)\\s*(?:invocation|operation)",
                    Pattern.CASE_INSENSITIVE);

    private WarningParser() {
        // The AssertionError also blocks instantiation through reflection.
        throw new AssertionError("Utility class cannot be instantiated");
    }

    /**
     * Parses a human-readable warning or error string into a typed
     * {@link CryptoWarning}.
     * <p>Matches known patterns (case-insensitive) and produces the
     * corresponding specific warning type. Unknown text becomes a
     * {@link GenericWarning}.
     *
     * @param text the warning or error text; may be null or empty
     * @return a typed {@link CryptoWarning}; never null
     */
    public static CryptoWarning parse(String text) {
        if (text == null || text.isBlank()) {
            // Blank input yields an empty-text warning, so whitespace-only text is not preserved.
            return new GenericWarning("");
        }

        // Try key expiration pattern: "Key will expire in N days"
        Matcher dayMatch = dayPattern.matcher(text);
        // Checked before the usage pattern, so text mentioning both days and operations becomes a
        // KeyExpirationWarning. find() takes the first match: "Key will expire in 5 days" gives 5.
        if (dayMatch.find()) {
            // \d+ has no length cap, so a number beyond int range throws NumberFormatException to
            // the caller.
            int days = Integer.parseInt(dayMatch.group(1));
            return new KeyExpirationWarning(days);
        }

        // Try usage pattern: "N invocations" or "N operations"
        Matcher usageMatch = usagePattern.matcher(text);
        if (usageMatch.find()) {
            // Example: "100 invocations remaining" gives 100.
            int count = Integer.parseInt(usageMatch.group(1));
            return new UsageLimitWarning(count);
        }

        // All other text: generic warning
        return new GenericWarning(text);
    }

    /**
     * Creates a {@link KeyExpirationWarning} from a days count.
     *
     * @param daysRemaining the number of days until key rotation is recommended
     * @return a new KeyExpirationWarning, or null if daysRemaining is not positive
     */
    public static KeyExpirationWarning fromDays(int daysRemaining) {
        // Zero or negative counts produce null, so callers must check for null.
        return daysRemaining > 0 ? new KeyExpirationWarning(daysRemaining) : null;
    }

    /**
     * Creates a {@link UsageLimitWarning} from an invocation count.
     *
     * @param invocationCount the number of invocations recorded
     * @return a new UsageLimitWarning, or null if invocationCount is not positive
     */
    public static UsageLimitWarning fromUsage(int invocationCount) {
        return invocationCount > 0 ? new UsageLimitWarning(invocationCount) : null;
    }
}
