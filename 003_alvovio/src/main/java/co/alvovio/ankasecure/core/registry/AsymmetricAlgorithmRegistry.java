package co.alvovio.ankasecure.core.registry;

import java.util.List;
import java.util.Locale;

/**
 * The asymmetric algorithms the client can run locally, by canonical name. Today these are the
 * ML-KEM parameter sets used for the PQC transport handshake (BouncyCastle {@code BCPQC}).
 */
public final class AsymmetricAlgorithmRegistry {

    /**
     * One registered algorithm.
     *
     * @param name canonical algorithm name, as the JCA provider and the server spell it
     */
    public record Spec(String name) {
    }

    private static final List<Spec> KEMS = List.of(
            new Spec("ML-KEM-512"), new Spec("ML-KEM-768"), new Spec("ML-KEM-1024"));

    private AsymmetricAlgorithmRegistry() {
    }

    /**
     * Finds an algorithm by name, ignoring case, {@code -} and {@code _} (so {@code ml_kem_768}
     * finds {@code ML-KEM-768}).
     *
     * @throws IllegalArgumentException when no registered algorithm has that name
     */
    public static Spec findSpec(String name) {
        String key = normalize(name);
        return KEMS.stream()
                .filter(s -> normalize(s.name()).equals(key))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Unsupported algorithm '" + name + "'; supported KEMs: " + supportedKems()));
    }

    /** Canonical names of the supported KEM algorithms. */
    public static List<String> supportedKems() {
        return KEMS.stream().map(Spec::name).toList();
    }

    private static String normalize(String name) {
        return name == null ? "" : name.replace("-", "").replace("_", "").toUpperCase(Locale.ROOT);
    }
}
