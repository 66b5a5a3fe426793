/*
 * Holds the outcome of a signature check: a validity flag, the key requested, material version,
 * algorithm used, warnings, per-signature results and qualified timestamp information. Getters are
 * grouped before setters, and none of them copies or checks values. Unlike the other result beans,
 * it defines value equality. equals and hashCode compare the same seven fields with null-aware
 * checks, so two results built with the same values are equal and hash alike.
 */
package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;
import co.alvovio.secure.client.model.SignatureResult;

import java.util.List;

/** Result of signature verification. */
public final class VerifySignatureResult {

    /**
     * Primitive flag, false until setValid(true) is called, so an unfilled result reads as
     * invalid.
     */
    private boolean valid;

    private String keyRequested;
    private Integer materialVersion;
    private String algorithmUsed;

    private List<CryptoWarning> warnings;

    private List<SignatureResult> signatureResults;

    /** Qualified timestamp information. */
    private QualifiedTimestampInfo qualifiedTimestamp;

    public boolean isValid() { return valid; }
    public String getKeyRequested() { return keyRequested; }
    public Integer getMaterialVersion() { return materialVersion; }
    public String getAlgorithmUsed() { return algorithmUsed; }
    public List<CryptoWarning> getWarnings() { return warnings; }
    public List<SignatureResult> getSignatureResults() { return signatureResults; }
    public QualifiedTimestampInfo getQualifiedTimestamp() { return qualifiedTimestamp; }

    public void setValid(boolean valid) { this.valid = valid; }
    public void setKeyRequested(String keyRequested) { this.keyRequested = keyRequested; }
    public void setMaterialVersion(Integer materialVersion) { this.materialVersion = materialVersion; }
    public void setAlgorithmUsed(String algorithmUsed) { this.algorithmUsed = algorithmUsed; }
    /**
     * Stores the list reference. Because equals and hashCode use warnings and signatureResults,
     * changing those lists after placing this object in a hash-based set or map changes its hash.
     */
    public void setWarnings(List<CryptoWarning> warnings) { this.warnings = warnings; }
    public void setSignatureResults(List<SignatureResult> signatureResults) { this.signatureResults = signatureResults; }
    public void setQualifiedTimestamp(QualifiedTimestampInfo qualifiedTimestamp) { this.qualifiedTimestamp = qualifiedTimestamp; }

    @Override
    public String toString() {
        return "VerifySignatureResult{" +
                "valid=" + valid +
                ", keyRequested='" + keyRequested + '\'' +
                ", materialVersion=" + materialVersion +
                ", algorithmUsed='" + algorithmUsed + '\'' +
                ", warnings=" + warnings +
                ", signatureResults=" + signatureResults +
                ", qualifiedTimestamp=" + qualifiedTimestamp +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Pattern-matching instanceof binds that and also rejects null; since the class is final,
        // only VerifySignatureResult instances pass.
        if (!(o instanceof VerifySignatureResult that)) return false;
        if (valid != that.valid) return false;
        // Each field check treats two nulls as equal and a null against a non-null as different.
        if (keyRequested != null ? !keyRequested.equals(that.keyRequested) : that.keyRequested != null) return false;
        if (materialVersion != null ? !materialVersion.equals(that.materialVersion) : that.materialVersion != null)
            return false;
        if (algorithmUsed != null ? !algorithmUsed.equals(that.algorithmUsed) : that.algorithmUsed != null)
            return false;
        // List equality is element-wise and in order, relying on the element types' own equals.
        if (warnings != null ? !warnings.equals(that.warnings) : that.warnings != null) return false;
        if (signatureResults != null ? !signatureResults.equals(that.signatureResults) : that.signatureResults != null)
            return false;
        return qualifiedTimestamp != null ? qualifiedTimestamp.equals(that.qualifiedTimestamp) : that.qualifiedTimestamp == null;
    }

    @Override
    public int hashCode() {
        // Starts from 1 or 0 for valid and folds in each field with the 31 multiplier, with null
        // counting as 0. For example, valid with all other fields null gives 1, then 31, 961 and
        // so on, ending at 31^6 = 887503681.
        int result = (valid ? 1 : 0);
        result = 31 * result + (keyRequested != null ? keyRequested.hashCode() : 0);
        result = 31 * result + (materialVersion != null ? materialVersion.hashCode() : 0);
        result = 31 * result + (algorithmUsed != null ? algorithmUsed.hashCode() : 0);
        result = 31 * result + (warnings != null ? warnings.hashCode() : 0);
        result = 31 * result + (signatureResults != null ? signatureResults.hashCode() : 0);
        result = 31 * result + (qualifiedTimestamp != null ? qualifiedTimestamp.hashCode() : 0);
        return result;
    }
}
