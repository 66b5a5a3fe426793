/*
 * Request body for the decrypt endpoint, built by chaining the two setters; each one stores its
 * argument and returns the same instance, and Gson writes the fields under their annotated keys.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request of {@code POST /api/v3/crypto/decrypt}.
 */
public class DecryptJweRequest {
  @SerializedName("jweToken")
  private GeneralJsonJwe jweToken;

  /** Recipient to decrypt for; optional. */
  @SerializedName("recipientKid")
  private String recipientKid;

  public DecryptJweRequest jweToken(GeneralJsonJwe jweToken) {
    this.jweToken = jweToken;
    return this;
  }

  public GeneralJsonJwe getJweToken() {
    return jweToken;
  }

  public DecryptJweRequest recipientKid(String recipientKid) {
    this.recipientKid = recipientKid;
    return this;
  }
}
