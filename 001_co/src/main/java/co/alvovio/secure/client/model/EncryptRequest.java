package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request of {@code POST /api/v3/crypto/encrypt}: the key id and the Base64 plaintext.
 */
public class EncryptRequest {
  @SerializedName("kid")
  private String kid;

  /** Plaintext, standard Base64. */
  @SerializedName("data")
  private String data;

  public EncryptRequest kid(String kid) {
    this.kid = kid;
    return this;
  }

  public String getKid() {
    return kid;
  }

  public EncryptRequest data(String data) {
    this.data = data;
    return this;
  }
}
