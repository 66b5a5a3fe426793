/*
 * Carries the outcome of a sign-then-encrypt call as a fluent bean. One group of fields covers the
 * signing step and one covers the encryption step; each holds the key requested, material version,
 * algorithm and warnings. Setters return this, so values can be chained, as in new
 * SignEncryptResult().setJweToken(t).setSignKeyRequested(k). Warning lists are copied on the way
 * in and wrapped read-only on the way out, so callers cannot change the stored lists. The
 * has*Warnings checks and toString read those fields directly.
 */
package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Structured result of a sign-then-encrypt operation.
 */
public class SignEncryptResult {

    private String jweToken;
    private String signKeyRequested;
    private Integer signMaterialVersion;
    private String signAlgorithmUsed;
    /**
     * Starts as an empty list, so the has*Warnings checks report false before any setter runs.
     */
    private List<CryptoWarning> signWarnings = new ArrayList<>();
    private String encryptKeyRequested;
    private Integer encryptMaterialVersion;
    private String encryptAlgorithmUsed;
    private List<CryptoWarning> encryptWarnings = new ArrayList<>();

    public String getJweToken() { return jweToken; }
    public SignEncryptResult setJweToken(String jweToken) {
        this.jweToken = jweToken;
        return this;
    }

    public String getSignKeyRequested() { return signKeyRequested; }
    public SignEncryptResult setSignKeyRequested(String signKeyRequested) {
        this.signKeyRequested = signKeyRequested;
        return this;
    }

    public Integer getSignMaterialVersion() { return signMaterialVersion; }
    public SignEncryptResult setSignMaterialVersion(Integer signMaterialVersion) {
        this.signMaterialVersion = signMaterialVersion;
        return this;
    }

    public String getSignAlgorithmUsed() { return signAlgorithmUsed; }
    public SignEncryptResult setSignAlgorithmUsed(String signAlgorithmUsed) {
        this.signAlgorithmUsed = signAlgorithmUsed;
        return this;
    }

    /**
     * Returns a read-only view, not a copy. The null branch cannot be reached through the shown
     * setters, since they always store a list.
     */
    public List<CryptoWarning> getSignWarnings() { return signWarnings != null ? Collections.unmodifiableList(signWarnings) : Collections.emptyList(); }
    public SignEncryptResult setSignWarnings(List<CryptoWarning> signWarnings) {
        // Copies the input so later changes to the caller's list do not affect this result; a null
        // argument becomes an empty list rather than null.
        this.signWarnings = signWarnings != null ? new ArrayList<>(signWarnings) : new ArrayList<>();
        return this;
    }

    public String getEncryptKeyRequested() { return encryptKeyRequested; }
    public SignEncryptResult setEncryptKeyRequested(String encryptKeyRequested) {
        this.encryptKeyRequested = encryptKeyRequested;
        return this;
    }

    public Integer getEncryptMaterialVersion() { return encryptMaterialVersion; }
    public SignEncryptResult setEncryptMaterialVersion(Integer encryptMaterialVersion) {
        this.encryptMaterialVersion = encryptMaterialVersion;
        return this;
    }

    public String getEncryptAlgorithmUsed() { return encryptAlgorithmUsed; }
    public SignEncryptResult setEncryptAlgorithmUsed(String encryptAlgorithmUsed) {
        this.encryptAlgorithmUsed = encryptAlgorithmUsed;
        return this;
    }

    public List<CryptoWarning> getEncryptWarnings() { return encryptWarnings != null ? Collections.unmodifiableList(encryptWarnings) : Collections.emptyList(); }
    public SignEncryptResult setEncryptWarnings(List<CryptoWarning> encryptWarnings) {
        this.encryptWarnings = encryptWarnings != null ? new ArrayList<>(encryptWarnings) : new ArrayList<>();
        return this;
    }

    /** Returns true if there are any sign or encrypt warnings. */
    public boolean hasAnyWarnings() {
        return hasSignWarnings() || hasEncryptWarnings();
    }

    /**
     * True only for a non-empty list; an empty or null list counts as no warnings.
     */
    public boolean hasSignWarnings() {
        return signWarnings != null && !signWarnings.isEmpty();
    }

    public boolean hasEncryptWarnings() {
        return encryptWarnings != null && !encryptWarnings.isEmpty();
    }

    @Override
    public String toString() {
        // Truncates the token to at most its first 50 characters and always appends "...". A
        // 30-character token prints whole followed by "...", and a 200-character one prints its
        // first 50 characters plus "...". A null token prints as null.
        return "SignEncryptResult{" +
                "jweToken='" + (jweToken != null ? jweToken.substring(0, Math.min(50, jweToken.length())) + "..." : "null") + '\'' +
                ", signKeyRequested='" + signKeyRequested + '\'' +
                ", signMaterialVersion=" + signMaterialVersion +
                ", signAlgorithmUsed='" + signAlgorithmUsed + '\'' +
                ", signWarnings=" + signWarnings +
                ", encryptKeyRequested='" + encryptKeyRequested + '\'' +
                ", encryptMaterialVersion=" + encryptMaterialVersion +
                ", encryptAlgorithmUsed='" + encryptAlgorithmUsed + '\'' +
                ", encryptWarnings=" + encryptWarnings +
                '}';
    }
}
