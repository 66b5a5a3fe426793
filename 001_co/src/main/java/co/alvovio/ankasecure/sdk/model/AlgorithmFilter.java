package co.alvovio.ankasecure.sdk.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * <p>{@code AlgorithmFilter} defines an immutable, thread-safe filtering mechanism for querying
 * cryptographic algorithms.</p>
 *
 * <h2>Design Characteristics</h2>
 * <ul>
 *   <li><b>Immutable:</b> Once constructed, its filtering parameters cannot be modified, making it safe for reuse across threads.</li>
 *   <li><b>Composable:</b> Multiple filter conditions can be combined using a fluent, type-safe builder.</li>
 * </ul>
 *
 * <h2>Supported Filters</h2>
 * <ul>
 *   <li>{@link AlgorithmInfo.Category} — Limit results to classical, PQC, or hybrid algorithms</li>
 *   <li>{@link AlgorithmInfo.Status} — Include only recommended, legacy, or experimental algorithms</li>
 *   <li>{@code minSecurityLevel}, {@code maxSecurityLevel} — Filter by bit-level security strength (e.g., 128, 192)</li>
 *   <li>{@code keyOps} — Match algorithms that support specific key operations (e.g., {@code encrypt}, {@code decrypt})</li>
 *   <li>{@code standards} — Restrict to algorithms listed under specific standards (e.g., {@code FIPS 140-3})</li>
 *   <li>{@code kty} — Match algorithms compatible with specific key types (e.g., {@code EC}, {@code RSA})</li>
 *   <li>{@code alg} — Match by explicit algorithm identifiers (e.g., {@code ML-KEM-1024})</li>
 * </ul>
 *
 * <h2>Usage Example</h2>
 * <pre>{@code
 * AlgorithmFilter filter = AlgorithmFilter.builder()
 *     .withCategory(AlgorithmInfo.Category.POST_QUANTUM)
 *     .withStatus(AlgorithmInfo.Status.RECOMMENDED)
 *     .withMinSecurityLevel(192)
 *     .withKeyOps("encrypt", "decrypt")
 *     .withStandards("FIPS 140-3")
 *     .build();
 * }</pre>
 *
 * <p>Filters may be partially specified &mdash; unspecified fields are left {@code null}.</p>
 */

public final class AlgorithmFilter {

    // ── Fields ───────────────────────────────────────────────────────────────
    private final AlgorithmInfo.Category category;
    private final AlgorithmInfo.Status status;
    private final Integer minSecurityLevel;
    private final Integer maxSecurityLevel;
    /**
     * The set fields are either null or non-empty, never empty, so null alone means "not
     * filtered".
     */
    private final Set<String> keyOps;
    private final Set<String> standards;
    private final Set<String> kty;
    private final Set<String> alg;
    private final Set<String> compositeMode;

    /**
     * The builder is copied, so changing it after build() does not affect filters already built.
     */
    private AlgorithmFilter(Builder builder) {
        this.category = builder.category;
        this.status = builder.status;
        this.minSecurityLevel = builder.minSecurityLevel;
        this.maxSecurityLevel = builder.maxSecurityLevel;
        // Set.copyOf gives an unmodifiable set and throws NullPointerException if a null element
        // was added, e.g. withKeyOps("encrypt", null). Its iteration order is unspecified, so
        // builder insertion order is not kept.
        this.keyOps = builder.keyOps.isEmpty() ? null : Set.copyOf(builder.keyOps);
        this.standards = builder.standards.isEmpty() ? null : Set.copyOf(builder.standards);
        this.kty = builder.kty.isEmpty() ? null : Set.copyOf(builder.kty);
        this.alg = builder.alg.isEmpty() ? null : Set.copyOf(builder.alg);
        this.compositeMode = builder.compositeMode.isEmpty() ? null : Set.copyOf(builder.compositeMode);
    }

    /**
     * Returns a new builder instance for constructing an {@link AlgorithmFilter}.
     *
     * @return A new {@link Builder}
     */
    public static Builder builder() {
        return new Builder();
    }

    // ── Getters (Primary API) ────────────────────────────────────────────────

    public AlgorithmInfo.Category getCategory() {
        return category;
    }

    public AlgorithmInfo.Status getStatus() {
        return status;
    }

    public Integer getMinSecurityLevel() {
        return minSecurityLevel;
    }

    public Integer getMaxSecurityLevel() {
        return maxSecurityLevel;
    }

    /**
     * The set getters return null, not an empty set, when the filter was not set.
     */
    public Set<String> getKeyOps() {
        return keyOps;
    }

    public Set<String> getStandards() {
        return standards;
    }

    public Set<String> getKty() {
        return kty;
    }

    public Set<String> getAlg() {
        return alg;
    }

    /** Composite mode names, e.g. {@code COMPOSITE_KEM_COMBINE}. */
    public Set<String> getCompositeMode() {
        return compositeMode;
    }

    /**
     * Checks whether this filter contains any active filtering conditions.
     *
     * @return {@code true} if at least one field is set (i.e., not null), otherwise {@code false}
     */
    public boolean hasFilters() {
        // A filter built with no builder calls returns false. An empty withKeyOps() call also
        // leaves the field null and counts as unset.
        return category != null ||
                status != null ||
                minSecurityLevel != null ||
                maxSecurityLevel != null ||
                keyOps != null ||
                standards != null ||
                kty != null ||
                alg != null ||
                compositeMode != null;
    }

    @Override
    public String toString() {
        return "AlgorithmFilter{" +
                "category=" + category +
                ", status=" + status +
                ", minSecurityLevel=" + minSecurityLevel +
                ", maxSecurityLevel=" + maxSecurityLevel +
                ", keyOps=" + keyOps +
                ", standards=" + standards +
                ", kty=" + kty +
                ", alg=" + alg +
                ", compositeMode=" + compositeMode +
                '}';
    }

    // ── Builder ─────────────────────────────────────────────────────────────

    /**
     * Builder class for constructing immutable {@link AlgorithmFilter} instances.
     *
     * <p>This builder allows optional specification of exactly which cryptographic algorithm
     * constraints to include (e.g., by category, status, security level).</p>
     *
     * <p>When built, the resulting {@link AlgorithmFilter} <b>only</b> includes the
     * attributes that were explicitly set via the builder methods.<br>
     * Calling {@link #build()} leaves <b>all unspecified parameters</b> unset
     * in the resulting filter object &mdash; no <em>implicit</em> defaults are applied.</p>
     *
     * <p><strong>Important:</strong> to filter explicitly by a field (e.g., only legacy algorithms),
     * the corresponding method (e.g., {@code withStatus(...)}) must be called with a valid value.
     * Otherwise, the field will be omitted from the resulting filter.</p>
     *
     * <p><strong>Example:</strong></p>
     * <pre>{@code
     * AlgorithmFilter filter = AlgorithmFilter.builder()
     *     .withCategory(AlgorithmInfo.Category.POST_QUANTUM)
     *     .withStatus(AlgorithmInfo.Status.RECOMMENDED)
     *     .withMinSecurityLevel(170)        // only applies if explicitly included
     *     .withKeyOps("encrypt", "sign")   // optional
     *     .build();                        // will not include any default values
     * }</pre>
     */
    public static final class Builder {
        private AlgorithmInfo.Category category;
        private AlgorithmInfo.Status status;
        private Integer minSecurityLevel;
        private Integer maxSecurityLevel;
        /**
         * LinkedHashSet drops duplicates, so withKty("EC", "EC") stores a single "EC".
         */
        private final Set<String> keyOps = new LinkedHashSet<>();
        private final Set<String> standards = new LinkedHashSet<>();
        private final Set<String> kty = new LinkedHashSet<>();
        private final Set<String> alg = new LinkedHashSet<>();
        private final Set<String> compositeMode = new LinkedHashSet<>();

        private Builder() {
        }

        /**
         * Filter by algorithm category (classical, post-quantum, hybrid).
         */
        public Builder withCategory(AlgorithmInfo.Category category) {
            // Passing null clears a category set earlier.
            this.category = category;
            return this;
        }

        /**
         * Filter by algorithm status (recommended, legacy, experimental).
         */
        public Builder withStatus(AlgorithmInfo.Status status) {
            this.status = status;
            return this;
        }

        /**
         * Filter by minimum security level.
         *
         * @param minSecurityLevel the minimum security level (e.g. 128, 192, 256)
         */
        public Builder withMinSecurityLevel(int minSecurityLevel) {
            // Once set, the level cannot return to null through this builder. min is not checked
            // against max.
            this.minSecurityLevel = minSecurityLevel;
            return this;
        }

        /**
         * Filter by maximum security level.
         *
         * @param maxSecurityLevel the maximum security level (e.g. 128, 192, 256)
         */
        public Builder withMaxSecurityLevel(int maxSecurityLevel) {
            this.maxSecurityLevel = maxSecurityLevel;
            return this;
        }

        /**
         * Shortcut to set both min and max security level to the same value (exact match).
         */
        public Builder withSecurityLevel(int securityLevel) {
            // Later calls override either bound, e.g.
            // withSecurityLevel(192).withMaxSecurityLevel(256) gives min 192 and max 256.
            this.minSecurityLevel = securityLevel;
            this.maxSecurityLevel = securityLevel;
            return this;
        }

        /**
         * Filter by supported key operations (e.g., "encrypt", "decrypt", "sign", "verify").
         */
        public Builder withKeyOps(String... keyOps) {
            // Values accumulate across calls: withKeyOps("encrypt").withKeyOps("decrypt") keeps
            // both. A null array makes Collections.addAll throw NullPointerException.
            Collections.addAll(this.keyOps, keyOps);
            return this;
        }

        /**
         * Filter by standards (e.g., "FIPS 140-3", "RFC 9180").
         */
        public Builder withStandards(String... standards) {
            Collections.addAll(this.standards, standards);
            return this;
        }

        /**
         * Filter by key type (e.g., "RSA", "EC", "OKP").
         */
        public Builder withKty(String... kty) {
            Collections.addAll(this.kty, kty);
            return this;
        }

        /**
         * Filter by specific algorithm identifiers (e.g., "RSA-OAEP", "ECDH-ES").
         */
        public Builder withAlg(String... alg) {
            Collections.addAll(this.alg, alg);
            return this;
        }

        /**
         * Filter by composite (hybrid) mode.
         */
        public Builder withCompositeMode(CompositeMode... modes) {
            for (CompositeMode mode : modes) {
                this.compositeMode.add(mode.name());
            }
            return this;
        }

        /**
         * Builds a new {@link AlgorithmFilter} with the current criteria.
         *
         * @return an immutable {@link AlgorithmFilter}
         */
        public AlgorithmFilter build() {
            return new AlgorithmFilter(this);
        }
    }
}
