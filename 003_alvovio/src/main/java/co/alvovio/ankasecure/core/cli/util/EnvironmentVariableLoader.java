package co.alvovio.ankasecure.core.cli.util;

import co.alvovio.ankasecure.sdk.auth.AuthSetting;

import java.util.Locale;

/**
 * Reads the settings {@code init} takes from the process environment: the credential settings
 * under their own variable names, and the crypto CLI's own settings under the
 * {@code ANKASECURE_CRYPTO_} prefix (e.g. {@code ANKASECURE_CRYPTO_SERVER_URL}).
 */
public final class EnvironmentVariableLoader {

    /** Prefix of the crypto CLI's own variables. */
    public static final String PREFIX = "ANKASECURE_CRYPTO_";

    private EnvironmentVariableLoader() {
    }

    /** The variable named by {@code setting.environmentVariable()}, or {@code def} when unset. */
    public static String get(AuthSetting setting, String def) {
        return orDefault(System.getenv(setting.environmentVariable()), def);
    }

    /** {@code ANKASECURE_CRYPTO_<suffix>}, or {@code def} when unset. */
    public static String getString(String suffix, String def) {
        return orDefault(System.getenv(PREFIX + suffix), def);
    }

    /**
     * {@code ANKASECURE_CRYPTO_<suffix>} as a flag: true/yes/1 or false/no/0 in any case;
     * {@code def} when unset or anything else.
     */
    public static boolean getBoolean(String suffix, boolean def) {
        String value = getString(suffix, null);
        if (value == null) {
            return def;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true", "yes", "1" -> true;
            case "false", "no", "0" -> false;
            default -> def;
        };
    }

    private static String orDefault(String value, String def) {
        return value == null ? def : value;
    }
}
