package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request of {@code POST /api/v3/crypto/decrypt-verify}: a JWE whose payload is a JWS.
 */
public class DecryptVerifyRequest {
  @SerializedName("jweToken")
  private GeneralJsonJwe jweToken;

  /** Recipient to decrypt for; optional. */
  @SerializedName("recipientKid")
  private String recipientKid;

  public DecryptVerifyRequest jweToken(GeneralJsonJwe jweToken) {
    this.jweToken = jweToken;
    return this;
  }

  public DecryptVerifyRequest recipientKid(String recipientKid) {
    this.recipientKid = recipientKid;
    return this;
  }
}
