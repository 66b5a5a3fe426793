/*
 * Carries the outcome of a signing and is assembled only through its nested Builder, since the
 * constructor is private and reads the builder's fields directly. Each build takes a snapshot of
 * the builder's current values, so the same builder can produce several independent results. The
 * JWS text, key name, material version and algorithm are whatever the builder held, including
 * null.
 */
package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.List;

/**
 * Result of a signing: the JWS (null for streaming, where the signature is the output file) and
 * the key metadata reported by the server.
 */
public final class SignResult {

    private final String jwsToken;
    private final String keyRequested;
    private final Integer materialVersion;
    private final String algorithmUsed;
    private final List<CryptoWarning> warnings;

    private SignResult(Builder b) {
        this.jwsToken = b.jwsToken;
        this.keyRequested = b.keyRequested;
        this.materialVersion = b.materialVersion;
        this.algorithmUsed = b.algorithmUsed;
        // The warning list is replaced by an unmodifiable copy, or by an empty list when null.
        // Because of this, getWarnings never returns null and callers cannot change it, while a
        // null element in the supplied list makes build throw NullPointerException.
        this.warnings = b.warnings != null ? List.copyOf(b.warnings) : List.of();
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getJwsToken() { return jwsToken; }

    public String getKeyRequested() { return keyRequested; }

    public Integer getMaterialVersion() { return materialVersion; }

    public String getAlgorithmUsed() { return algorithmUsed; }

    /** Never null. */
    public List<CryptoWarning> getWarnings() { return warnings; }

    /** Builder for {@link SignResult}. */
    public static final class Builder {
        private String jwsToken;
        private String keyRequested;
        private Integer materialVersion;
        private String algorithmUsed;
        private List<CryptoWarning> warnings;

        private Builder() {
        }

        public Builder jwsToken(String jwsToken) { this.jwsToken = jwsToken; return this; }

        public Builder keyRequested(String keyRequested) { this.keyRequested = keyRequested; return this; }

        public Builder materialVersion(Integer materialVersion) { this.materialVersion = materialVersion; return this; }

        public Builder algorithmUsed(String algorithmUsed) { this.algorithmUsed = algorithmUsed; return this; }

        public Builder warnings(List<CryptoWarning> warnings) { this.warnings = warnings; return this; }

        public SignResult build() { return new SignResult(this); }
    }
}
