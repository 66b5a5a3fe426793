package unnamed;

import com.google.gson.annotations.SerializedName;

/** Body of the PQC handshake: the client's KEM public key and the KEM algorithm. */
public class PqcHandshakeRequest {
    @SerializedName("clientPublicKeyBase64")
    private String clientPublicKeyBase64;

    @SerializedName("algorithm")
    private String algorithm;

    /** Standard Base64 of the X.509 SubjectPublicKeyInfo of the client's KEM public key. */
    public void setClientPublicKeyBase64(String clientPublicKeyBase64) {
        this.clientPublicKeyBase64 = clientPublicKeyBase64;
    }

    /** KEM algorithm, e.g. {@code ML-KEM-768}. */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }
}
