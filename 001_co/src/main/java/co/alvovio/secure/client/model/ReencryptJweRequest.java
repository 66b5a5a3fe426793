/*
 * Request to re-encrypt a JWE under newKid, built with three chaining setters that each store the
 * argument and return this instance. jweToken is sent as the nested General JSON object, and only
 * newKid can be read back.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request of {@code POST /api/v3/crypto/reencrypt}.
 */
public class ReencryptJweRequest {
  @SerializedName("jweToken")
  private GeneralJsonJwe jweToken;

  @SerializedName("newKid")
  private String newKid;

  @SerializedName("sourceKidOverride")
  private String sourceKidOverride;

  public ReencryptJweRequest jweToken(GeneralJsonJwe jweToken) {
    this.jweToken = jweToken;
    return this;
  }

  public ReencryptJweRequest newKid(String newKid) {
    this.newKid = newKid;
    return this;
  }

  public String getNewKid() {
    return newKid;
  }

  public ReencryptJweRequest sourceKidOverride(String sourceKidOverride) {
    this.sourceKidOverride = sourceKidOverride;
    return this;
  }
}
