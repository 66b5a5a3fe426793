package co.alvovio.ankasecure.core.cli.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A public key supplied by the caller as JSON, e.g. an exported key file:
 * {@code {"publicKey":"<base64>", ...}}. Only {@code publicKey} is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PublicKeyMaterial {

    private String publicKey;

    public PublicKeyMaterial() {
    }

    /** The Base64 encoded public key. */
    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
