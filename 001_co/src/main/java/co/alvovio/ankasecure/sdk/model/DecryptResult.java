/*
 * Holds the plaintext and metadata of an in-memory decryption and is created only through its
 * nested Builder, since the constructor is private. The byte array is stored and handed out as the
 * same reference without copying, so the caller and the result share it. Fields that were never
 * set on the builder stay null.
 */
package co.alvovio.ankasecure.sdk.model;

/**
 * Result of an in-memory decryption: the plaintext and the decryption metadata.
 */
public final class DecryptResult {

    private final byte[] decryptedData;
    private final DecryptResultMetadata meta;

    private DecryptResult(byte[] decryptedData, DecryptResultMetadata meta) {
        this.decryptedData = decryptedData;
        this.meta = meta;
    }

    public static Builder builder() {
        return new Builder();
    }

    public byte[] getDecryptedData() { return decryptedData; }

    public DecryptResultMetadata getMeta() { return meta; }

    /** Builder for {@link DecryptResult}. */
    public static final class Builder {
        private byte[] decryptedData;
        private DecryptResultMetadata meta;

        private Builder() {
        }

        public Builder decryptedData(byte[] decryptedData) { this.decryptedData = decryptedData; return this; }

        public Builder meta(DecryptResultMetadata meta) { this.meta = meta; return this; }

        public DecryptResult build() { return new DecryptResult(decryptedData, meta); }
    }
}
