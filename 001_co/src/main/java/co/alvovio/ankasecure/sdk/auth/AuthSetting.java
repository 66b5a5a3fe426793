package co.alvovio.ankasecure.sdk.auth;

import java.util.Locale;

/**
 * One setting of the credential an installation presents. Each has a configuration property key
 * ({@code auth.} plus the lower-camel name, e.g. {@code auth.externalTokenFile}) and an environment
 * variable ({@code ANKASECURE_} plus the constant name, e.g. {@code ANKASECURE_CLIENT_SECRET}).
 * Declaration order is the order of the configuration file's identity section.
 */
public enum AuthSetting {
    CLIENT_ID,
    CLIENT_SECRET,
    EXTERNAL_TOKEN,
    EXTERNAL_TOKEN_FILE,
    EXTERNAL_TOKEN_COMMAND,
    EXTERNAL_TOKEN_COMMAND_TIMEOUT_MILLIS,
    EXTERNAL_ISSUER,
    EXTERNAL_AUDIENCE,
    EXTERNAL_SCOPE,
    EXTERNAL_CLIENT_ID,
    EXTERNAL_CLIENT_SECRET,
    ACTOR_KEY_FILE,
    EXPECTED_AUDIENCE,
    TENANT;

    /** The configuration property holding this setting. */
    public String propertyKey() {
        StringBuilder key = new StringBuilder("auth.");
        boolean upper = false;
        for (char c : name().toLowerCase(Locale.ROOT).toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                key.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return key.toString();
    }

    /** The environment variable that may carry this setting. */
    public String environmentVariable() {
        return "ANKASECURE_" + name();
    }
}
