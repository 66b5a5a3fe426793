package unnamed;

/** Names of the cipher used to wrap and unwrap AES keys. */
public final class KeyWrapping {
    private KeyWrapping() {
    }

    /**
     * A JCA cipher transformation and the provider that implements it.
     *
     * @param transformation transformation for {@code Cipher.getInstance}
     * @param provider       provider name
     */
    public record CipherSpec(String transformation, String provider) {
    }
}
