/*
 * One recipient of a re-encrypted JWE, filled by Gson with a key id, an algorithm name and a boxed
 * material version; the version is null when the JSON omits it.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * One recipient of a re-encrypted JWE.
 */
public class ReencryptedRecipient {
  @SerializedName("kid")
  private String kid;

  @SerializedName("algorithm")
  private String algorithm;

  @SerializedName("materialVersion")
  private Integer materialVersion;

  public String getKid() {
    return kid;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public Integer getMaterialVersion() {
    return materialVersion;
  }
}
