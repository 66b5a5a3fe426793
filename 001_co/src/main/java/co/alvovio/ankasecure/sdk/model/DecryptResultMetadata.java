/*
 * A mutable bean describing a finished decryption: the requested key, the material version, the
 * algorithm used and any warnings. Every field starts null and may stay null, and equals, hashCode
 * and toString all handle null fields.
 */
package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.List;

/**
 * Metadata about the decryption operation
 */
public class DecryptResultMetadata {

    private String keyRequested;
    private Integer materialVersion;
    private String algorithmUsed;
    /**
     * The setter stores the caller's list reference without copying it, so later changes to that
     * list show up through getWarnings, equals and hashCode.
     */
    private List<CryptoWarning> warnings;

    public String getKeyRequested() {
        return keyRequested;
    }

    public void setKeyRequested(String keyRequested) {
        this.keyRequested = keyRequested;
    }

    public Integer getMaterialVersion() {
        return materialVersion;
    }

    public void setMaterialVersion(Integer materialVersion) {
        this.materialVersion = materialVersion;
    }

    public String getAlgorithmUsed() {
        return algorithmUsed;
    }

    public void setAlgorithmUsed(String algorithmUsed) {
        this.algorithmUsed = algorithmUsed;
    }

    public List<CryptoWarning> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<CryptoWarning> warnings) {
        this.warnings = warnings;
    }

    @Override
    public String toString() {
        return "DecryptResultMetadata{" +
                "keyRequested='" + keyRequested + '\'' +
                ", materialVersion=" + materialVersion +
                ", algorithmUsed='" + algorithmUsed + '\'' +
                ", warnings=" + warnings +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null, and because the class is not final, a subclass instance
        // can compare equal here.
        if (!(o instanceof DecryptResultMetadata)) return false;

        DecryptResultMetadata that = (DecryptResultMetadata) o;

        // Each field comparison is null-safe: two nulls match, while a null and a non-null value
        // do not.
        if (keyRequested != null ? !keyRequested.equals(that.keyRequested) : that.keyRequested != null) return false;
        if (materialVersion != null ? !materialVersion.equals(that.materialVersion) : that.materialVersion != null) return false;
        if (algorithmUsed != null ? !algorithmUsed.equals(that.algorithmUsed) : that.algorithmUsed != null) return false;
        return warnings != null ? warnings.equals(that.warnings) : that.warnings == null;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold over the same four fields that equals uses, with 0 for null, so
        // equal objects hash equally. An all-null instance hashes to 0.
        int result = keyRequested != null ? keyRequested.hashCode() : 0;
        result = 31 * result + (materialVersion != null ? materialVersion.hashCode() : 0);
        result = 31 * result + (algorithmUsed != null ? algorithmUsed.hashCode() : 0);
        result = 31 * result + (warnings != null ? warnings.hashCode() : 0);
        return result;
    }
}
