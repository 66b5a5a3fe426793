package co.alvovio.ankasecure.sdk.auth;

import co.alvovio.ankasecure.sdk.security.SecretChars;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * The credential settings one authentication works from: plain values, and secrets that are only
 * produced (for example decrypted) when a token source asks for them.
 */
public final class AuthSettings {

    private final Map<AuthSetting, String> values;
    private final Map<AuthSetting, Supplier<SecretChars>> secrets;

    private AuthSettings(Builder b) {
        this.values = Collections.unmodifiableMap(new EnumMap<>(b.values));
        this.secrets = Collections.unmodifiableMap(new EnumMap<>(b.secrets));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Whether the setting has a value or a secret supplier. */
    boolean has(AuthSetting setting) {
        return values.containsKey(setting) || secrets.containsKey(setting);
    }

    /** The plain value of the setting, or null. */
    String value(AuthSetting setting) {
        return values.get(setting);
    }

    /**
     * The setting as secret characters, from its supplier or else its plain value; null when
     * absent. The caller closes it.
     */
    SecretChars secret(AuthSetting setting) {
        Supplier<SecretChars> supplier = secrets.get(setting);
        if (supplier != null) {
            return supplier.get();
        }
        String value = values.get(setting);
        return value == null ? null : new SecretChars(value.toCharArray());
    }

    /** Builder for {@link AuthSettings}; a later entry for a setting replaces an earlier one. */
    public static final class Builder {
        private final Map<AuthSetting, String> values = new EnumMap<>(AuthSetting.class);
        private final Map<AuthSetting, Supplier<SecretChars>> secrets = new EnumMap<>(AuthSetting.class);

        private Builder() {
        }

        /** Takes every setting whose {@link AuthSetting#propertyKey()} is set in {@code props}. */
        public Builder overlay(Properties props) {
            for (AuthSetting setting : AuthSetting.values()) {
                put(setting, props.getProperty(setting.propertyKey()));
            }
            return this;
        }

        /** Sets a plain value; a null or blank value is ignored. */
        public Builder put(AuthSetting setting, String value) {
            Objects.requireNonNull(setting, "setting");
            if (value != null && !value.isBlank()) {
                values.put(setting, value.trim());
                secrets.remove(setting);
            }
            return this;
        }

        /** Sets a secret produced only when it is used. */
        public Builder putLazySecret(AuthSetting setting, Supplier<SecretChars> secret) {
            secrets.put(Objects.requireNonNull(setting, "setting"), Objects.requireNonNull(secret, "secret"));
            values.remove(setting);
            return this;
        }

        public AuthSettings build() {
            return new AuthSettings(this);
        }
    }
}
