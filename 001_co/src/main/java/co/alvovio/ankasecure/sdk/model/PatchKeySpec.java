/*
 * Immutable set of optional key-field updates, built only through Builder. build rejects a builder
 * with no field set, so every instance carries at least one non-null field and toMergePatch never
 * returns an empty map. toMergePatch emits only the non-null fields, in a fixed order, with
 * Instants converted to their ISO-8601 text.
 */
package co.alvovio.ankasecure.sdk.model;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Optional key fields to update.
 * Only non-null fields are serialized.
 */
public final class PatchKeySpec {
    private final Instant expiresAt;
    private final Instant softLimitExpiration;
    private final Integer softUsageLimit;
    private final Integer maxUsageLimit;

    /**
     * Copies the builder's values once, so later calls on the same builder do not change an
     * already built spec.
     */
    private PatchKeySpec(Builder b) {
        this.expiresAt = b.expiresAt;
        this.softLimitExpiration = b.softLimitExpiration;
        this.softUsageLimit = b.softUsageLimit;
        this.maxUsageLimit = b.maxUsageLimit;
    }

    public Instant getExpiresAt() { return expiresAt; }
    public Instant getSoftLimitExpiration() { return softLimitExpiration; }
    public Integer getSoftUsageLimit() { return softUsageLimit; }
    public Integer getMaxUsageLimit() { return maxUsageLimit; }

    /** JSON Merge Patch (RFC 7396) document with only set fields. */
    public Map<String, Object> toMergePatch() {
        // LinkedHashMap keeps insertion order, so keys always come out as expiresAt,
        // softLimitExpiration, softUsageLimit, maxUsageLimit; for example, a builder given only
        // maxUsageLimit(100) yields {maxUsageLimit=100}.
        Map<String, Object> m = new LinkedHashMap<>();
        // Instant.toString renders UTC with a trailing Z.
        if (expiresAt != null)             m.put("expiresAt", expiresAt.toString());   // ISO-8601
        if (softLimitExpiration != null)   m.put("softLimitExpiration", softLimitExpiration.toString());
        if (softUsageLimit != null)        m.put("softUsageLimit", softUsageLimit);
        if (maxUsageLimit != null)         m.put("maxUsageLimit", maxUsageLimit);
        return m;
    }

    public static class Builder {
        private Instant expiresAt;
        private Instant softLimitExpiration;
        private Integer softUsageLimit;
        private Integer maxUsageLimit;

        /**
         * requireNonNull throws at the call, so null cannot clear a field; once set, a field stays
         * set for that builder.
         */
        public Builder expiresAt(Instant v)            { this.expiresAt = Objects.requireNonNull(v); return this; }
        public Builder softLimitExpiration(Instant v)  { this.softLimitExpiration = Objects.requireNonNull(v); return this; }
        /**
         * The int is autoboxed, so any value, including 0 or a negative number, counts as set for
         * the check in build.
         */
        public Builder softUsageLimit(int v)           { this.softUsageLimit = v; return this; }
        public Builder maxUsageLimit(int v)            { this.maxUsageLimit = v; return this; }

        public PatchKeySpec build() {
            // IllegalStateException here keeps an empty patch from ever being created.
            if (expiresAt == null && softLimitExpiration == null && softUsageLimit == null && maxUsageLimit == null) {
                throw new IllegalStateException("At least one field must be set");
            }
            return new PatchKeySpec(this);
        }
    }
}
