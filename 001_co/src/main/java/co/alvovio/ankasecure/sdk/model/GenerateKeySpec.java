/*
 * Mutable request object for key generation. Each setter stores its argument and returns this, so
 * calls chain as in the example scenarios. Every field starts null and nothing is validated here.
 * The boxed Boolean and Integer types let "not set" stay null instead of turning into false or 0.
 */
package co.alvovio.ankasecure.sdk.model;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Request payload for key generation.
 */
public class GenerateKeySpec {
    private String kid;
    /**
     * kty and alg are free-form strings, paired in the scenarios as "XMSS"/"XMSS" and
     * "RSA"/"RSA-2048".
     */
    private String kty;
    private String alg;
    private List<String> keyOps;
    private Boolean exportable;
    private ZonedDateTime expiresAt;
    private ZonedDateTime softLimitExpiration;
    private Integer maxUsageLimit;
    private Integer softUsageLimit;

    public String getKid() { return kid; }
    public GenerateKeySpec setKid(String kid) { this.kid = kid; return this; }

    public String getKty() { return kty; }
    public GenerateKeySpec setKty(String kty) { this.kty = kty; return this; }

    public String getAlg() { return alg; }
    public GenerateKeySpec setAlg(String alg) { this.alg = alg; return this; }

    public List<String> getKeyOps() { return keyOps; }
    /**
     * The list reference is stored as given, so a caller that keeps a mutable list and changes it
     * later also changes this spec.
     */
    public GenerateKeySpec setKeyOps(List<String> keyOps) { this.keyOps = keyOps; return this; }

    public Boolean getExportable() { return exportable; }
    public GenerateKeySpec setExportable(Boolean exportable) { this.exportable = exportable; return this; }

    public ZonedDateTime getExpiresAt() { return expiresAt; }
    public GenerateKeySpec setExpiresAt(ZonedDateTime expiresAt) { this.expiresAt = expiresAt; return this; }

    public ZonedDateTime getSoftLimitExpiration() { return softLimitExpiration; }
    public GenerateKeySpec setSoftLimitExpiration(ZonedDateTime softLimitExpiration) { this.softLimitExpiration = softLimitExpiration; return this; }

    public Integer getMaxUsageLimit() { return maxUsageLimit; }
    public GenerateKeySpec setMaxUsageLimit(Integer maxUsageLimit) { this.maxUsageLimit = maxUsageLimit; return this; }

    public Integer getSoftUsageLimit() { return softUsageLimit; }
    public GenerateKeySpec setSoftUsageLimit(Integer softUsageLimit) { this.softUsageLimit = softUsageLimit; return this; }
}
