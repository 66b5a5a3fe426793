/*
 * Holds the outcome of a JWE re-encryption as a mutable bean. It records the resulting token, the
 * requested key, material version and algorithm for both the old and new sides, warnings, a
 * migration flag and optional recipient details. Every field starts unset (null, or false for the
 * flag) and is filled through its setter. Nothing here validates values or ties the fields
 * together.
 */
package co.alvovio.ankasecure.sdk.model;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;
import co.alvovio.secure.client.model.ReencryptedRecipient;

import java.util.List;

/** Result of re-encrypting a JWE token under a new key. */
public final class ReencryptResult {

    /**
     * The re-encrypted token; the old and new key groups below describe the source and target of
     * that operation.
     */
    private String jweToken;

    /**
     * Source side: the key as requested, its material version and the algorithm actually used; the
     * version is a boxed Integer so it can stay null when not reported.
     */
    private String oldKeyRequested;
    private Integer sourceMaterialVersion;
    private String oldKeyAlgorithmUsed;

    /**
     * Target side, mirroring the three source fields.
     */
    private String newKeyRequested;
    private Integer targetMaterialVersion;
    private String newKeyAlgorithmUsed;

    private List<CryptoWarning> warnings;

    /**
     * Primitive, so it reads false until setMigrationMode(true) is called.
     */
    private boolean migrationMode;

    /** Null when the server did not report the recipients. */
    private List<ReencryptedRecipient> recipients;

    // --- Getters/Setters ---
    public String getJweToken() { return jweToken; }
    public void setJweToken(String jweToken) { this.jweToken = jweToken; }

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
     * Keeps the caller's list reference rather than copying it, so later changes to that list show
     * through getWarnings, and a null argument stays null.
     */
    public void setWarnings(List<CryptoWarning> warnings) { this.warnings = warnings; }

    public boolean isMigrationMode() { return migrationMode; }
    public void setMigrationMode(boolean migrationMode) { this.migrationMode = migrationMode; }

    public List<ReencryptedRecipient> getRecipients() { return recipients; }
    public void setRecipients(List<ReencryptedRecipient> recipients) { this.recipients = recipients; }
}
