/*
 * Chained-setter holder for a PKCS#12 import request: a kid, the container file as base64 text,
 * and its password. Values are stored exactly as given and are not decoded or checked.
 */
package co.alvovio.ankasecure.sdk.model;

/**
 * Spec for importing a container as PKCS#12 (base64-encoded file).
 */
public class Pkcs12ImportSpec {
    private String kid;
    private String p12FileBase64; // Base64 of the raw .p12 file
    private String p12Password;

    public String getKid() {
        return kid;
    }

    public Pkcs12ImportSpec setKid(String kid) {
        this.kid = kid;
        return this;
    }

    public String getP12FileBase64() {
        return p12FileBase64;
    }

    public Pkcs12ImportSpec setP12FileBase64(String p12FileBase64) {
        this.p12FileBase64 = p12FileBase64;
        return this;
    }

    public String getP12Password() {
        return p12Password;
    }

    public Pkcs12ImportSpec setP12Password(String p12Password) {
        this.p12Password = p12Password;
        return this;
    }
}
