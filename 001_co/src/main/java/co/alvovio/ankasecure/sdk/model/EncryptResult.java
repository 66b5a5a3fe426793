/*
 * Carries the outcome of an encryption and is created only through its nested Builder, whose build
 * passes the builder itself to the private constructor. The constructor copies each field at that
 * moment, so later builder calls do not change a result that was already built, and build can be
 * called again to get a new result from the current state. The JWE text, key name, material
 * version and algorithm stay null when they were never set.
 */
package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.List;

/**
 * Result of an encryption: the JWE (null for streaming, where the artifact is the output file)
 * and the key metadata reported by the server.
 */
public final class EncryptResult {

    private final String jweToken;
    private final String keyRequested;
    /**
     * An Integer rather than an int, so a version missing from the response stays null instead of
     * becoming 0.
     */
    private final Integer materialVersion;
    private final String algorithmUsed;
    private final List<CryptoWarning> warnings;

    private EncryptResult(Builder b) {
        this.jweToken = b.jweToken;
        this.keyRequested = b.keyRequested;
        this.materialVersion = b.materialVersion;
        this.algorithmUsed = b.algorithmUsed;
        // A null list becomes an empty list. Otherwise List.copyOf takes an unmodifiable snapshot,
        // so changes to the caller's list do not show later, and a list holding a null warning
        // fails here with NullPointerException.
        this.warnings = b.warnings != null ? List.copyOf(b.warnings) : List.of();
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getJweToken() { return jweToken; }

    public String getKeyRequested() { return keyRequested; }

    public Integer getMaterialVersion() { return materialVersion; }

    public String getAlgorithmUsed() { return algorithmUsed; }

    /** Never null. */
    public List<CryptoWarning> getWarnings() { return warnings; }

    /** Builder for {@link EncryptResult}. */
    public static final class Builder {
        private String jweToken;
        private String keyRequested;
        private Integer materialVersion;
        private String algorithmUsed;
        private List<CryptoWarning> warnings;

        private Builder() {
        }

        public Builder jweToken(String jweToken) { this.jweToken = jweToken; return this; }

        public Builder keyRequested(String keyRequested) { this.keyRequested = keyRequested; return this; }

        public Builder materialVersion(Integer materialVersion) { this.materialVersion = materialVersion; return this; }

        public Builder algorithmUsed(String algorithmUsed) { this.algorithmUsed = algorithmUsed; return this; }

        public Builder warnings(List<CryptoWarning> warnings) { this.warnings = warnings; return this; }

        public EncryptResult build() { return new EncryptResult(this); }
    }
}
