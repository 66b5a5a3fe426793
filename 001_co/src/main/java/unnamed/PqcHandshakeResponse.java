package unnamed;

import com.google.gson.annotations.SerializedName;

/** Answer to the PQC handshake: the session id and the KEM envelope of the session key. */
public class PqcHandshakeResponse {
    @SerializedName("sessionId")
    private String sessionId;

    @SerializedName("ciphertextBase64")
    private String ciphertextBase64;

    public String getSessionId() {
        return sessionId;
    }

    /** Standard Base64 of the KEM envelope that carries the session key. */
    public String getCiphertextBase64() {
        return ciphertextBase64;
    }
}
