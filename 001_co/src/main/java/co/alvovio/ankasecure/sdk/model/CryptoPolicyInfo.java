/*
 * Holds an immutable policy snapshot for a current key and a new key, each with a requested name,
 * an algorithm, an expiry-warning day count and a usage-warning count, plus a migration flag.
 * Jackson builds instances through the annotated constructor from snake_case properties, and the
 * nested Builder builds them from code through the same constructor. Both paths pass every string
 * through nonNull, so no string accessor ever returns null. equals and hashCode cover all nine
 * fields, so instances can serve as map keys or set members.
 */
package co.alvovio.ankasecure.sdk.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The constructor turns null strings into empty strings and the other fields are primitives, so no
 * field is ever null and this NON_NULL rule never drops anything: all nine properties are always
 * written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class CryptoPolicyInfo {

    @JsonProperty("current_key_requested")
    private final String currentKeyRequested;
    @JsonProperty("current_key_algorithm")
    private final String currentKeyAlgorithm;
    @JsonProperty("current_key_exp_warn_days")
    private final int currentKeyExpWarnDays;
    @JsonProperty("current_key_usage_warn")
    private final int currentKeyUsageWarn;
    @JsonProperty("new_key_requested")
    private final String newKeyRequested;
    @JsonProperty("new_key_algorithm")
    private final String newKeyAlgorithm;
    @JsonProperty("new_key_exp_warn_days")
    private final int newKeyExpWarnDays;
    @JsonProperty("new_key_usage_warn")
    private final int newKeyUsageWarn;
    @JsonProperty("migration_mode")
    private final boolean migrationMode;

    /**
     * In PROPERTIES mode Jackson matches JSON names to these parameters. With Jackson's default
     * settings a missing int or boolean arrives as 0 or false, and a missing or null string
     * arrives as null and is stored as an empty string.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public CryptoPolicyInfo(
            @JsonProperty("current_key_requested") String currentKeyRequested,
            @JsonProperty("current_key_algorithm") String currentKeyAlgorithm,
            @JsonProperty("current_key_exp_warn_days") int currentKeyExpWarnDays,
            @JsonProperty("current_key_usage_warn") int currentKeyUsageWarn,
            @JsonProperty("new_key_requested") String newKeyRequested,
            @JsonProperty("new_key_algorithm") String newKeyAlgorithm,
            @JsonProperty("new_key_exp_warn_days") int newKeyExpWarnDays,
            @JsonProperty("new_key_usage_warn") int newKeyUsageWarn,
            @JsonProperty("migration_mode") boolean migrationMode) {
        this.currentKeyRequested = nonNull(currentKeyRequested);
        this.currentKeyAlgorithm = nonNull(currentKeyAlgorithm);
        this.currentKeyExpWarnDays = currentKeyExpWarnDays;
        this.currentKeyUsageWarn = currentKeyUsageWarn;
        this.newKeyRequested = nonNull(newKeyRequested);
        this.newKeyAlgorithm = nonNull(newKeyAlgorithm);
        this.newKeyExpWarnDays = newKeyExpWarnDays;
        this.newKeyUsageWarn = newKeyUsageWarn;
        this.migrationMode = migrationMode;
    }

    public String currentKeyRequested() { return currentKeyRequested; }
    public String currentKeyAlgorithm() { return currentKeyAlgorithm; }
    public int currentKeyExpWarnDays() { return currentKeyExpWarnDays; }
    public int currentKeyUsageWarn() { return currentKeyUsageWarn; }
    public String newKeyRequested() { return newKeyRequested; }
    public String newKeyAlgorithm() { return newKeyAlgorithm; }
    public int newKeyExpWarnDays() { return newKeyExpWarnDays; }
    public int newKeyUsageWarn() { return newKeyUsageWarn; }
    public boolean migrationMode() { return migrationMode; }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, which keeps the two consistent.
        return Objects.hash(currentKeyRequested, currentKeyAlgorithm, currentKeyExpWarnDays,
                currentKeyUsageWarn, newKeyRequested, newKeyAlgorithm, newKeyExpWarnDays,
                newKeyUsageWarn, migrationMode);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The pattern variable p binds the cast in the same test, and any other type, including
        // null, returns false.
        if (!(o instanceof CryptoPolicyInfo p)) return false;
        return migrationMode == p.migrationMode
                && currentKeyExpWarnDays == p.currentKeyExpWarnDays
                && currentKeyUsageWarn == p.currentKeyUsageWarn
                && newKeyExpWarnDays == p.newKeyExpWarnDays
                && newKeyUsageWarn == p.newKeyUsageWarn
                && Objects.equals(currentKeyRequested, p.currentKeyRequested)
                && Objects.equals(currentKeyAlgorithm, p.currentKeyAlgorithm)
                && Objects.equals(newKeyRequested, p.newKeyRequested)
                && Objects.equals(newKeyAlgorithm, p.newKeyAlgorithm);
    }

    @Override
    public String toString() {
        // Shows only the two requested key names: current "k1" and new "k2" print as
        // CryptoPolicyInfo[k1→k2], and with both empty it prints CryptoPolicyInfo[→].
        return "CryptoPolicyInfo[" + currentKeyRequested + "→" + newKeyRequested + "]";
    }

    /**
     * Shared by the constructor and every Builder string setter, so an absent value is always the
     * empty string rather than null.
     */
    private static String nonNull(String s) { return s == null ? "" : s; }

    /**
     * A mutable, reusable builder whose defaults are empty strings, zero and false. build() on an
     * untouched builder therefore equals new CryptoPolicyInfo(null, null, 0, 0, null, null, 0, 0,
     * false).
     */
    public static final class Builder {
        private String currentKeyRequested = "";
        private String currentKeyAlgorithm = "";
        private int currentKeyExpWarnDays;
        private int currentKeyUsageWarn;
        private String newKeyRequested = "";
        private String newKeyAlgorithm = "";
        private int newKeyExpWarnDays;
        private int newKeyUsageWarn;
        private boolean migrationMode;

        /**
         * Each setter returns this for chaining and turns a null string into an empty one at once,
         * so the builder's fields are never null either.
         */
        public Builder currentKeyRequested(String v) { this.currentKeyRequested = nonNull(v); return this; }
        public Builder currentKeyAlgorithm(String v) { this.currentKeyAlgorithm = nonNull(v); return this; }
        public Builder currentKeyExpWarnDays(int v) { this.currentKeyExpWarnDays = v; return this; }
        public Builder currentKeyUsageWarn(int v) { this.currentKeyUsageWarn = v; return this; }
        public Builder newKeyRequested(String v) { this.newKeyRequested = nonNull(v); return this; }
        public Builder newKeyAlgorithm(String v) { this.newKeyAlgorithm = nonNull(v); return this; }
        public Builder newKeyExpWarnDays(int v) { this.newKeyExpWarnDays = v; return this; }
        public Builder newKeyUsageWarn(int v) { this.newKeyUsageWarn = v; return this; }
        public Builder migrationMode(boolean v) { this.migrationMode = v; return this; }

        public CryptoPolicyInfo build() {
            // Each call creates a new instance from the current field values, so later setter
            // calls do not affect instances already built.
            return new CryptoPolicyInfo(currentKeyRequested, currentKeyAlgorithm,
                    currentKeyExpWarnDays, currentKeyUsageWarn,
                    newKeyRequested, newKeyAlgorithm,
                    newKeyExpWarnDays, newKeyUsageWarn, migrationMode);
        }
    }
}
