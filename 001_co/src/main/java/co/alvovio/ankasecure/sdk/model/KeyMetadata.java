/*
 * An immutable snapshot of one key's identity, usage constraints, and lifecycle timestamps and
 * counters, built in a single constructor call and read through getters. Every field may be null,
 * and no getter substitutes a default. The composite helpers classify the key from the kty string
 * alone. No equals or hashCode is defined, so two instances holding the same values are still
 * unequal.
 */
package co.alvovio.ankasecure.sdk.model;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Metadata container for cryptographic key properties and lifecycle state.
 *
 * <p>Identity attributes:</p>
 * <ul>
 *   <li><strong>kid</strong>: Key identifier</li>
 *   <li><strong>kty</strong>: Key type</li>
 *   <li><strong>alg</strong>: Algorithm</li>
 *   <li><strong>kdf</strong>: Key derivation function</li>
 * </ul>
 *
 * <p>Usage constraint attributes:</p>
 * <ul>
 *   <li><strong>keyOps</strong>: Permitted operations</li>
 *   <li><strong>exportable</strong>: Whether the key is exportable</li>
 *   <li><strong>restricted</strong>: Whether the key is restricted</li>
 *   <li><strong>origin</strong>: Key origin</li>
 * </ul>
 *
 * <p>Lifecycle attributes:</p>
 * <ul>
 *   <li><strong>status</strong>: Current status</li>
 *   <li><strong>createdAt</strong>: Creation timestamp</li>
 *   <li><strong>expiresAt</strong>: Expiration timestamp</li>
 *   <li><strong>softLimitExpiration</strong>: Soft limit expiration timestamp</li>
 *   <li><strong>usageCount</strong>: Usage count</li>
 *   <li><strong>softUsageLimit</strong>: Soft usage limit</li>
 *   <li><strong>maxUsageLimit</strong>: Maximum usage limit</li>
 * </ul>
 */
public final class KeyMetadata {

    private final String kid;
    private final String uuid;
    private final String kty;
    /**
     * Held independently of kty; the composite helpers below do not read it.
     */
    private final CompositeMode compositeMode;
    private final String alg;
    private final String kdf;
    /**
     * Either null or an unmodifiable copy taken in the constructor.
     */
    private final List<String> keyOps;
    private final Boolean exportable;
    private final KeyOrigin origin;
    private final Boolean restricted;
    private final String status;
    private final ZonedDateTime createdAt;
    private final ZonedDateTime expiresAt;
    private final ZonedDateTime softLimitExpiration;
    private final ZonedDateTime deletedAt;
    /**
     * Boxed, so a missing value is null rather than 0. Callers must check for null before unboxing
     * to avoid a NullPointerException.
     */
    private final Integer usageCount;
    private final Integer softUsageLimit;
    private final Integer maxUsageLimit;

    public KeyMetadata(
            String kid,
            String uuid,
            String kty,
            CompositeMode compositeMode,
            String alg,
            String kdf,
            List<String> keyOps,
            Boolean exportable,
            KeyOrigin origin,
            Boolean restricted,
            String status,
            ZonedDateTime createdAt,
            ZonedDateTime expiresAt,
            ZonedDateTime softLimitExpiration,
            ZonedDateTime deletedAt,
            Integer usageCount,
            Integer softUsageLimit,
            Integer maxUsageLimit
    ) {
        this.kid = kid;
        this.uuid = uuid;
        this.kty = kty;
        this.compositeMode = compositeMode;
        this.alg = alg;
        this.kdf = kdf;
        // List.copyOf detaches the list from the caller's and makes it unmodifiable. It throws
        // NullPointerException if any element is null, while a null list itself is kept as null.
        this.keyOps = keyOps != null ? List.copyOf(keyOps) : null;
        this.exportable = exportable;
        this.origin = origin;
        this.restricted = restricted;
        this.status = status;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.softLimitExpiration = softLimitExpiration;
        this.deletedAt = deletedAt;
        this.usageCount = usageCount;
        this.softUsageLimit = softUsageLimit;
        this.maxUsageLimit = maxUsageLimit;
    }

    public String getKid() {
        return kid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getKty() {
        return kty;
    }

    public CompositeMode getCompositeMode() {
        return compositeMode;
    }

    public String getAlg() {
        return alg;
    }

    public String getKdf() {
        return kdf;
    }

    public List<String> getKeyOps() {
        // The returned list cannot be modified, and any attempt throws
        // UnsupportedOperationException.
        return keyOps;
    }

    public Boolean getExportable() {
        return exportable;
    }

    public KeyOrigin getOrigin() {
        return origin;
    }

    public Boolean getRestricted() {
        return restricted;
    }

    public String getStatus() {
        return status;
    }

    public ZonedDateTime getCreatedAt() {
        return createdAt;
    }

    public ZonedDateTime getExpiresAt() {
        return expiresAt;
    }

    public ZonedDateTime getSoftLimitExpiration() {
        return softLimitExpiration;
    }

    public ZonedDateTime getDeletedAt() {
        return deletedAt;
    }

    public Integer getUsageCount() {
        return usageCount;
    }

    public Integer getSoftUsageLimit() {
        return softUsageLimit;
    }

    public Integer getMaxUsageLimit() {
        return maxUsageLimit;
    }

    public boolean isComposite() {
        // A case-sensitive prefix test, so both specific composite types below also return true
        // here. For example "COMPOSITE_SIGNATURE" gives true, while "composite_signature" and null
        // give false.
        return kty != null && kty.startsWith("COMPOSITE_");
    }

    public boolean isCompositeKem() {
        // Exact match only: any other composite kty gives false here while isComposite still gives
        // true.
        return "COMPOSITE_KEM_COMBINE".equals(kty);
    }

    public boolean isCompositeSignature() {
        // Exact match, so for this value isComposite and isCompositeSignature are both true and
        // isCompositeKem is false.
        return "COMPOSITE_SIGNATURE".equals(kty);
    }
}
