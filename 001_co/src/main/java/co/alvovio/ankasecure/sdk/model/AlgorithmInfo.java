package co.alvovio.ankasecure.sdk.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * <p>Represents metadata about a cryptographic algorithm supported by a server.</p>
 *
 * <p>This class is mutable through its setters; list getters return immutable copies.</p>
 */
public final class AlgorithmInfo {

    // ── Fields ───────────────────────────────────────────────────────────────
    private String kty;
    private CompositeMode compositeMode; // Nullable: set only for composite (hybrid) algorithms
    private String alg;
    /**
     * Lists start empty, and the setters map null to empty, so the getters never see a null list.
     */
    private List<String> keyOps = Collections.emptyList();
    /**
     * Null means the server gave no status.
     */
    private Status status; // Nullable ENUM
    private LocalDate sunsetDate; // Nullable
    private String advisory; // Nullable advisory or notice message
    private Integer securityLevel; // Nullable security level in bits (e.g., 128, 192, 256)
    private List<String> standards = Collections.emptyList(); // e.g., ["FIPS 140-3", "RFC 9180"]
    private Category category; // Algorithm category: classical, PQC or hybrid

    // ── Allowed Public API ──────────────────────────────────────────────────

    /**
     * Gets the key type (e.g. "EC", "RSA").
     *
     * @return The key type
     */
    public String getKty() {
        return kty;
    }

    public void setKty(String kty) {
        this.kty = kty;
    }

    public CompositeMode getCompositeMode() {
        return compositeMode;
    }

    public void setCompositeMode(CompositeMode compositeMode) {
        this.compositeMode = compositeMode;
    }

    /**
     * Gets the algorithm identifier (e.g. "ECDH-ES+A256KW").
     *
     * @return The algorithm name
     */
    public String getAlg() {
        return alg;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    /**
     * Gets supported key operations (e.g. ["encrypt", "decrypt"]).
     *
     * @return The list of supported key operations
     */
    public List<String> getKeyOps() {
        // List.copyOf returns an unmodifiable copy, so callers cannot change this object through
        // it. It throws NullPointerException if a null element was set.
        return List.copyOf(keyOps);
    }

    public void setKeyOps(List<String> keyOps) {
        // Defensive copy, so later changes to the caller's list do not leak in. Null becomes an
        // empty list.
        this.keyOps = keyOps == null ? Collections.emptyList() : new ArrayList<>(keyOps);
    }

    /**
     * Gets the status of the algorithm. See {@link Status}.
     *
     * @return The algorithm status or {@code null}
     */
    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Gets the algorithm's planned sunset date.
     *
     * @return The sunset date or {@code null}
     */
    public LocalDate getSunsetDate() {
        return sunsetDate;
    }

    public void setSunsetDate(LocalDate sunsetDate) {
        this.sunsetDate = sunsetDate;
    }

    /**
     * Gets the advisory message related to this algorithm.
     *
     * @return The advisory or {@code null}
     */
    public String getAdvisory() {
        return advisory;
    }

    public void setAdvisory(String advisory) {
        this.advisory = advisory;
    }

    /**
     * Gets the security level of the algorithm in bits.
     * For example, 128, 192, or 256.
     *
     * @return The security level in bits or {@code null}
     */
    public Integer getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(Integer securityLevel) {
        this.securityLevel = securityLevel;
    }

    /**
     * Gets the list of standards that this algorithm conforms to.
     * For example, "FIPS 140-3", "RFC 9180".
     *
     * @return The list of standards
     */
    public List<String> getStandards() {
        return List.copyOf(standards);
    }

    public void setStandards(List<String> standards) {
        // Same copy rule as setKeyOps: null becomes empty, and the caller's list is not shared.
        this.standards = standards == null ? Collections.emptyList() : new ArrayList<>(standards);
    }

    /**
     * Gets the category of the algorithm, such as classical or PQC.
     *
     * @return The algorithm category
     */
    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    // ── Developer-Safe toString ─────────────────────────────────────────────

    @Override
    public String toString() {
        return "AlgorithmInfo{" +
                "kty='" + kty + '\'' +
                ", alg='" + alg + '\'' +
                ", keyOps=" + keyOps +
                ", status=" + status +
                ", sunsetDate=" + sunsetDate +
                ", advisory='" + advisory + '\'' +
                ", securityLevel=" + securityLevel +
                ", standards=" + standards +
                ", category=" + category +
                '}';
    }

    // ── Equals / HashCode ───────────────────────────────────────────────────


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AlgorithmInfo that)) return false;
        // Every field takes part, including list order. Enums compare by identity.
        return Objects.equals(kty, that.kty) && Objects.equals(compositeMode, that.compositeMode) && Objects.equals(alg, that.alg) && Objects.equals(keyOps, that.keyOps) && status == that.status && Objects.equals(sunsetDate, that.sunsetDate) && Objects.equals(advisory, that.advisory) && Objects.equals(securityLevel, that.securityLevel) && Objects.equals(standards, that.standards) && category == that.category;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals. The object is mutable, so changing a field while it
        // sits in a hash-based collection makes it unfindable.
        return Objects.hash(kty, compositeMode, alg, keyOps, status, sunsetDate, advisory, securityLevel, standards, category);
    }

    // ── Status Enum ──────────────────────────────────────────────────────────

    /**
     * <p>Defines the status of an algorithm.</p>
     *
     * <ul>
     *   <li><b>RECOMMENDED</b>: Fully supported and suggested for use</li>
     *   <li><b>LEGACY</b>: Still supported, but considered outdated or phased for retirement</li>
     *   <li><b>EXPERIMENTAL</b>: Not yet standardized or not guaranteed to remain available</li>
     * </ul>
     */
    public enum Status {
        RECOMMENDED,
        LEGACY,
        EXPERIMENTAL,
        /** A value the server sent that this SDK does not know. */
        UNKNOWN
    }

    // ── Category Enum ────────────────────────────────────────────────────────

    /**
     * <p>Indicates the cryptographic category of an algorithm:</p>
     *
     * <ul>
     *   <li><b>CLASSICAL</b>: Traditional (pre-quantum) algorithms like RSA or ECDH</li>
     *   <li><b>POST_QUANTUM</b>: Quantum-resistant algorithms like Kyber or Dilithium</li>
     *   <li><b>HYBRID</b>: Hybrid algorithms combining classical and PQC elements</li>
     * </ul>
     */
    public enum Category {
        CLASSICAL,
        POST_QUANTUM,
        HYBRID,
        /** A value the server sent that this SDK does not know. */
        UNKNOWN
    }
}
