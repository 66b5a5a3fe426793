/*
 * Metadata sent with a streamed encryption call; it holds only the key id, which is set through
 * the chaining kid method and read back by getKid.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Metadata part of {@code POST /api/v3/crypto/stream/encrypt}.
 */
public class EncryptStreamRequest {
  @SerializedName("kid")
  private String kid;

  public EncryptStreamRequest kid(String kid) {
    this.kid = kid;
    return this;
  }

  public String getKid() {
    return kid;
  }
}
