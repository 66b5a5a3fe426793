/*
 * Mutable bean for the outcome of re-signing a JWS token. It holds the new token, the old and new
 * key details, warnings and optional per-signature results. It mirrors the re-encryption result's
 * layout but has no migration flag. Fields start null, and setters store values exactly as given,
 * with no validation or copying.
 */
package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;
import co.alvovio.secure.client.model.SignatureResult;

import java.util.List;

/** Result of re-signing a JWS token under a new key. */
public final class ResignResult {

    /**
     * The re-signed token returned to the caller.
     */
    private String jwsToken;

    /**
     * Source key as requested, its material version and the algorithm used; the boxed version
     * stays null when unset.
     */
    private String oldKeyRequested;
    private Integer sourceMaterialVersion;
    private String oldKeyAlgorithmUsed;

    /**
     * Target side of the re-sign, with the same shape as the source group.
     */
    private String newKeyRequested;
    private Integer targetMaterialVersion;
    private String newKeyAlgorithmUsed;

    private List<CryptoWarning> warnings;

    /** Null when the server did not report per-signature results. */
    private List<SignatureResult> signatureResults;

    // --- Getters/Setters ---
    public String getJwsToken() { return jwsToken; }
    public void setJwsToken(String jwsToken) { this.jwsToken = jwsToken; }

    public String getOldKeyRequested() { return oldKeyRequested; }
    public void setOldKeyRequested(String oldKeyRequested) { this.oldKeyRequested = oldKeyRequested; }

    public Integer getSourceMaterialVersion() { return sourceMaterialVersion; }
    public void setSourceMaterialVersion(Integer sourceMaterialVersion) { this.sourceMaterialVersion = sourceMaterialVersion; }

    public String getOldKeyAlgorithmUsed() { return oldKeyAlgorithmUsed; }
    public void setOldKeyAlgorithmUsed(String oldKeyAlgorithmUsed) { this.oldKeyAlgorithmUsed = oldKeyAlgorithmUsed; }

    public String getNewKeyRequested() { return newKeyRequested; }
    public void setNewKeyRequested(String newKeyRequested) { this.newKeyRequested = newKeyRequested; }

    public Integer getTargetMaterialVersion() { return targetMaterialVersion; }
    public void setTargetMaterialVersion(Integer targetMaterialVersion) { this.targetMaterialVersion = targetMaterialVersion; }

    public String getNewKeyAlgorithmUsed() { return newKeyAlgorithmUsed; }
    public void setNewKeyAlgorithmUsed(String newKeyAlgorithmUsed) { this.newKeyAlgorithmUsed = newKeyAlgorithmUsed; }

    public List<CryptoWarning> getWarnings() { return warnings; }
    /**
     * Stores the list reference itself, so the caller and this object share one list.
     */
    public void setWarnings(List<CryptoWarning> warnings) { this.warnings = warnings; }

    public List<SignatureResult> getSignatureResults() { return signatureResults; }
    public void setSignatureResults(List<SignatureResult> signatureResults) { this.signatureResults = signatureResults; }
}
