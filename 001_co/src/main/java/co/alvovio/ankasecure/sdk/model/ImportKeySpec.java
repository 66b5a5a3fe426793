/*
 * Mutable request object for importing an existing key. It uses the same chained-setter pattern
 * and lifecycle fields as GenerateKeySpec, and adds modelVersion plus the public and private key
 * material as strings. No field is validated, decoded or checked against kty and alg here, and
 * every field is null until set. A setter called twice keeps the last value.
 */
package co.alvovio.ankasecure.sdk.model;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Spec for importing an existing key.
 */
public class ImportKeySpec {
    /**
     * Free-form string stored and returned unchanged.
     */
    private String modelVersion;
    private String kid;
    private String kty;
    private String alg;
    /**
     * Key material is held as plain strings in whatever encoding the caller supplies; this class
     * neither parses nor checks it.
     */
    private String publicKey;
    private String privateKey;
    private List<String> keyOps;
    private Boolean exportable;
    private ZonedDateTime expiresAt;
    private ZonedDateTime softLimitExpiration;
    private Integer maxUsageLimit;
    private Integer softUsageLimit;

    public String getModelVersion() { return modelVersion; }
    public ImportKeySpec setModelVersion(String modelVersion) { this.modelVersion = modelVersion; return this; }

    public String getKid() { return kid; }
    public ImportKeySpec setKid(String kid) { this.kid = kid; return this; }

    public String getKty() { return kty; }
    public ImportKeySpec setKty(String kty) { this.kty = kty; return this; }

    public String getAlg() { return alg; }
    public ImportKeySpec setAlg(String alg) { this.alg = alg; return this; }

    public String getPublicKey() { return publicKey; }
    public ImportKeySpec setPublicKey(String publicKey) { this.publicKey = publicKey; return this; }

    public String getPrivateKey() { return privateKey; }
    public ImportKeySpec setPrivateKey(String privateKey) { this.privateKey = privateKey; return this; }

    public List<String> getKeyOps() { return keyOps; }
    /**
     * The list reference is kept, not copied, so later changes to the caller's list show through
     * getKeyOps.
     */
    public ImportKeySpec setKeyOps(List<String> keyOps) { this.keyOps = keyOps; return this; }

    public Boolean getExportable() { return exportable; }
    public ImportKeySpec setExportable(Boolean exportable) { this.exportable = exportable; return this; }

    public ZonedDateTime getExpiresAt() { return expiresAt; }
    public ImportKeySpec setExpiresAt(ZonedDateTime expiresAt) { this.expiresAt = expiresAt; return this; }

    public ZonedDateTime getSoftLimitExpiration() { return softLimitExpiration; }
    public ImportKeySpec setSoftLimitExpiration(ZonedDateTime softLimitExpiration) { this.softLimitExpiration = softLimitExpiration; return this; }

    public Integer getMaxUsageLimit() { return maxUsageLimit; }
    /**
     * Integer rather than int, so a null limit means "not given", which is different from 0.
     */
    public ImportKeySpec setMaxUsageLimit(Integer maxUsageLimit) { this.maxUsageLimit = maxUsageLimit; return this; }

    public Integer getSoftUsageLimit() { return softUsageLimit; }
    public ImportKeySpec setSoftUsageLimit(Integer softUsageLimit) { this.softUsageLimit = softUsageLimit; return this; }
}
