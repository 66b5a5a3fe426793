package unnamed;

import java.util.Locale;

/** Maps a private key's algorithm to the cipher that unwraps keys wrapped for it. */
public final class AlgorithmResolver {
    private AlgorithmResolver() {
    }

    /**
     * The unwrapping cipher for a key of the given algorithm: an ML-KEM key (ML-KEM-512, -768,
     * -1024) unwraps with the ML-KEM cipher of the same name from the BouncyCastle PQC provider.
     *
     * @param privateKeyAlgorithm {@code PrivateKey.getAlgorithm()} of the unwrapping key
     * @throws IllegalArgumentException for any other algorithm
     */
    public static KeyWrapping.CipherSpec resolve(String privateKeyAlgorithm) {
        String alg = privateKeyAlgorithm == null ? "" : privateKeyAlgorithm.trim().toUpperCase(Locale.ROOT);
        return switch (alg) {
            case "ML-KEM-512", "ML-KEM-768", "ML-KEM-1024" -> new KeyWrapping.CipherSpec(alg, "BCPQC");
            default -> throw new IllegalArgumentException("No key unwrapping cipher for algorithm: " + privateKeyAlgorithm);
        };
    }
}
