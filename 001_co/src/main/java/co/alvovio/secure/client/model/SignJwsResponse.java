/*
 * Sign result filled by Gson, with getters only. It holds the produced JWS text, plus the key,
 * material version and algorithm the server reports for it, and any warnings.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of {@code POST /api/v3/crypto/sign}.
 */
public class SignJwsResponse {
  /** Compact or General JSON JWS text. */
  @SerializedName("jwsToken")
  private String jwsToken;

  @SerializedName("keyRequested")
  private String keyRequested;

  /**
   * This is boxed, so it is null rather than 0 when the response omits the version.
   */
  @SerializedName("materialVersion")
  private Integer materialVersion;

  @SerializedName("algorithmUsed")
  private String algorithmUsed;

  @SerializedName("warnings")
  private List<String> warnings;

  public String getJwsToken() {
    return jwsToken;
  }

  public String getKeyRequested() {
    return keyRequested;
  }

  public Integer getMaterialVersion() {
    return materialVersion;
  }

  public String getAlgorithmUsed() {
    return algorithmUsed;
  }

  public List<String> getWarnings() {
    return warnings;
  }
}
