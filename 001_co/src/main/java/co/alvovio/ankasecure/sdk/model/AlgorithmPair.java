package co.alvovio.ankasecure.sdk.model;

import java.util.Objects;

/**
 * Represents a pair of algorithms used in hybrid cryptographic operations,
 * consisting of a classical algorithm and a post-quantum cryptographic (PQC) algorithm.
 *
 * <p><strong>Usage Example:</strong></p>
 * <pre>{@code
 * AlgorithmPair pair = new AlgorithmPair(
 *     "ECDH-ES+A128KW",       // Classical algorithm
 *     "ML-KEM-512"            // PQC algorithm
 * );
 * }</pre>
 */
public final class AlgorithmPair {

    private final String classicalAlgorithm;
    private final String pqcAlgorithm;

    /**
     * Constructs a new {@code AlgorithmPair}.
     *
     * @param classicalAlgorithm the classical algorithm identifier (e.g. "ECDH-ES+A128KW")
     * @param pqcAlgorithm the post-quantum algorithm identifier (e.g. "ML-KEM-512")
     * @throws NullPointerException if any argument is {@code null}
     */
    public AlgorithmPair(String classicalAlgorithm, String pqcAlgorithm) {
        // Null checks at construction let equals call String.equals without guarding.
        this.classicalAlgorithm = Objects.requireNonNull(classicalAlgorithm, "classicalAlgorithm cannot be null");
        this.pqcAlgorithm = Objects.requireNonNull(pqcAlgorithm, "pqcAlgorithm cannot be null");
    }

    /**
     * Returns the classical algorithm name.
     *
     * @return the classical algorithm (e.g. "ECDH-ES")
     */
    public String getClassicalAlgorithm() {
        return classicalAlgorithm;
    }

    /**
     * Returns the post-quantum algorithm name.
     *
     * @return the PQC algorithm (e.g. "ML-KEM-512")
     */
    public String getPqcAlgorithm() {
        return pqcAlgorithm;
    }

    /**
     * Compares this object with another for equality.
     *
     * @param o the object to compare with
     * @return {@code true} if the specified object is semantically equal to this one
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class is final, so instanceof cannot admit a subclass with different equality.
        if (!(o instanceof AlgorithmPair)) return false;
        AlgorithmPair that = (AlgorithmPair) o;
        return classicalAlgorithm.equals(that.classicalAlgorithm) &&
                pqcAlgorithm.equals(that.pqcAlgorithm);
    }

    /**
     * Returns a hash code for this object.
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal pairs share a hash code.
        return Objects.hash(classicalAlgorithm, pqcAlgorithm);
    }

    /**
     * Returns a readable representation of this pair.
     */
    @Override
    public String toString() {
        // Output looks like "ECDH-ES+A128KW + ML-KEM-512". Algorithm names can contain '+', so
        // this string is for display and cannot be split back reliably.
        return classicalAlgorithm + " + " + pqcAlgorithm;
    }
}
