/*
 * A mutable result of a combined decrypt-and-verify call, grouping the decrypted bytes and decrypt
 * details, the signature outcome and signing details, two verdict strings, optional per-signature
 * results and an optional qualified timestamp. Setters return this, so a caller can fill an
 * instance in one chained expression. Warning lists are copied on the way in and exposed read-only
 * on the way out. Other references, including the byte array and the signature results list, are
 * stored and returned as given. The warning helpers and isCompleteSuccess derive an overall
 * outcome from the signature flag and the two warning lists only.
 */
package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;
import co.alvovio.secure.client.model.SignatureResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of combined decrypt and verify operation
 */
public class DecryptVerifyResult {

    // Decrypt portion
    private byte[] decryptedData;
    private String decryptKeyRequested;
    private Integer decryptMaterialVersion;
    private String decryptAlgorithmUsed;
    /**
     * Never null: this initialiser and setDecryptWarnings are the only assignments, and the setter
     * replaces null with an empty list.
     */
    private List<CryptoWarning> decryptWarnings = new ArrayList<>();

    // Verify portion
    private boolean signatureValid = false;
    private String signingKey;
    private Integer verifyMaterialVersion;
    private String signAlgorithmUsed;
    private String signerInfo;
    /**
     * Same rule as decryptWarnings: it starts empty, and no assignment here makes it null.
     */
    private List<CryptoWarning> verifyWarnings = new ArrayList<>();

    // Combined verdicts
    private String gcmTagVerdict;
    private String signatureVerdict;

    /** Per-signature results; null when the server did not report them. */
    private List<SignatureResult> signatureResults;

    // Qualified timestamp
    private QualifiedTimestampInfo qualifiedTimestamp;

    /**
     * A new instance has no data, a signature flag of false and empty warning lists, so
     * isCompleteSuccess stays false until setSignatureValid(true) is called.
     */
    public DecryptVerifyResult() {
    }

    // ===== Getters and Setters =====

    public byte[] getDecryptedData() {
        // Returns the stored array itself, so writes by the caller change this result's data.
        return decryptedData;
    }

    public DecryptVerifyResult setDecryptedData(byte[] decryptedData) {
        this.decryptedData = decryptedData;
        return this;
    }

    public String getDecryptKeyRequested() {
        return decryptKeyRequested;
    }

    public DecryptVerifyResult setDecryptKeyRequested(String decryptKeyRequested) {
        this.decryptKeyRequested = decryptKeyRequested;
        return this;
    }

    public Integer getDecryptMaterialVersion() {
        return decryptMaterialVersion;
    }

    public DecryptVerifyResult setDecryptMaterialVersion(Integer decryptMaterialVersion) {
        this.decryptMaterialVersion = decryptMaterialVersion;
        return this;
    }

    public String getDecryptAlgorithmUsed() {
        return decryptAlgorithmUsed;
    }

    public DecryptVerifyResult setDecryptAlgorithmUsed(String decryptAlgorithmUsed) {
        this.decryptAlgorithmUsed = decryptAlgorithmUsed;
        return this;
    }

    public List<CryptoWarning> getDecryptWarnings() {
        // Returns a read-only view of the internal copy. A later setDecryptWarnings call swaps in
        // a new list, so a view obtained earlier keeps showing the old warnings.
        return decryptWarnings != null
                ? Collections.unmodifiableList(decryptWarnings)
                : Collections.emptyList();
    }

    public DecryptVerifyResult setDecryptWarnings(List<CryptoWarning> decryptWarnings) {
        // Copying here keeps later changes to the caller's list from reaching this result, and
        // null becomes an empty list.
        this.decryptWarnings = decryptWarnings != null
                ? new ArrayList<>(decryptWarnings)
                : new ArrayList<>();
        return this;
    }

    public boolean isSignatureValid() {
        return signatureValid;
    }

    public DecryptVerifyResult setSignatureValid(boolean signatureValid) {
        this.signatureValid = signatureValid;
        return this;
    }

    public String getSigningKey() {
        return signingKey;
    }

    public DecryptVerifyResult setSigningKey(String signingKey) {
        this.signingKey = signingKey;
        return this;
    }

    public Integer getVerifyMaterialVersion() {
        return verifyMaterialVersion;
    }

    public DecryptVerifyResult setVerifyMaterialVersion(Integer verifyMaterialVersion) {
        this.verifyMaterialVersion = verifyMaterialVersion;
        return this;
    }

    public String getSignAlgorithmUsed() {
        return signAlgorithmUsed;
    }

    public DecryptVerifyResult setSignAlgorithmUsed(String signAlgorithmUsed) {
        this.signAlgorithmUsed = signAlgorithmUsed;
        return this;
    }

    public String getSignerInfo() {
        return signerInfo;
    }

    public DecryptVerifyResult setSignerInfo(String signerInfo) {
        this.signerInfo = signerInfo;
        return this;
    }

    public List<CryptoWarning> getVerifyWarnings() {
        return verifyWarnings != null
                ? Collections.unmodifiableList(verifyWarnings)
                : Collections.emptyList();
    }

    public DecryptVerifyResult setVerifyWarnings(List<CryptoWarning> verifyWarnings) {
        // Works like setDecryptWarnings: it copies the input and turns null into an empty list.
        this.verifyWarnings = verifyWarnings != null
                ? new ArrayList<>(verifyWarnings)
                : new ArrayList<>();
        return this;
    }

    public List<SignatureResult> getSignatureResults() {
        // Unlike the warning lists, this list is returned without a copy or read-only wrapper and
        // may be null.
        return signatureResults;
    }

    public DecryptVerifyResult setSignatureResults(List<SignatureResult> signatureResults) {
        this.signatureResults = signatureResults;
        return this;
    }

    public QualifiedTimestampInfo getQualifiedTimestamp() {
        return qualifiedTimestamp;
    }

    public DecryptVerifyResult setQualifiedTimestamp(QualifiedTimestampInfo qualifiedTimestamp) {
        this.qualifiedTimestamp = qualifiedTimestamp;
        return this;
    }

    public String getGcmTagVerdict() {
        return gcmTagVerdict;
    }

    public DecryptVerifyResult setGcmTagVerdict(String gcmTagVerdict) {
        this.gcmTagVerdict = gcmTagVerdict;
        return this;
    }

    public String getSignatureVerdict() {
        return signatureVerdict;
    }

    public DecryptVerifyResult setSignatureVerdict(String signatureVerdict) {
        this.signatureVerdict = signatureVerdict;
        return this;
    }

    /**
     * Check if decryption produced warnings
     * @return true if decrypt warnings exist
     */
    public boolean hasDecryptWarnings() {
        // True only when at least one decrypt warning is held; the empty list left by null or
        // empty input gives false.
        return decryptWarnings != null && !decryptWarnings.isEmpty();
    }

    /**
     * Check if verification produced warnings
     * @return true if verify warnings exist
     */
    public boolean hasVerifyWarnings() {
        return verifyWarnings != null && !verifyWarnings.isEmpty();
    }

    /**
     * Check if any warnings exist (decrypt or verify)
     * @return true if any warnings exist
     */
    public boolean hasAnyWarnings() {
        // Checks decrypt warnings first and skips the verify check when decrypt warnings exist.
        return hasDecryptWarnings() || hasVerifyWarnings();
    }

    /**
     * Check if operation was completely successful (signature valid, no warnings)
     * @return true if complete success
     */
    public boolean isCompleteSuccess() {
        // Looks only at the signature flag and the two warning lists, not at the verdict strings,
        // per-signature results or timestamp. A valid signature with one verify warning gives
        // false, and an invalid signature with no warnings also gives false.
        return signatureValid && !hasAnyWarnings();
    }

    @Override
    public String toString() {
        // Prints the data length instead of the bytes, so a 32-byte array shows as
        // decryptedData=32 bytes; signatureResults is not included.
        return "DecryptVerifyResult{" +
                "decryptedData=" + (decryptedData != null ? decryptedData.length + " bytes" : "null") +
                ", decryptKeyRequested='" + decryptKeyRequested + '\'' +
                ", decryptMaterialVersion=" + decryptMaterialVersion +
                ", decryptAlgorithmUsed='" + decryptAlgorithmUsed + '\'' +
                ", decryptWarnings=" + decryptWarnings +
                ", signatureValid=" + signatureValid +
                ", signingKey='" + signingKey + '\'' +
                ", verifyMaterialVersion=" + verifyMaterialVersion +
                ", signAlgorithmUsed='" + signAlgorithmUsed + '\'' +
                ", signerInfo='" + signerInfo + '\'' +
                ", verifyWarnings=" + verifyWarnings +
                ", gcmTagVerdict='" + gcmTagVerdict + '\'' +
                ", signatureVerdict='" + signatureVerdict + '\'' +
                ", qualifiedTimestamp=" + qualifiedTimestamp +
                '}';
    }
}
