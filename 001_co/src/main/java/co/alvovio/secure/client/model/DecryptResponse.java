/*
 * Decrypt result that Gson fills from the response JSON by the annotated keys and that offers only
 * getters. A key missing from the JSON leaves its field null, so callers must null-check each
 * value.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of {@code POST /api/v3/crypto/decrypt}.
 */
public class DecryptResponse {
  /** Plaintext, standard Base64. */
  @SerializedName("data")
  private String data;

  @SerializedName("keyRequested")
  private String keyRequested;

  @SerializedName("materialVersion")
  private Integer materialVersion;

  @SerializedName("algorithmUsed")
  private String algorithmUsed;

  @SerializedName("warnings")
  private List<String> warnings;

  public String getData() {
    return data;
  }

  public String getKeyRequested() {
    return keyRequested;
  }

  /**
   * This is a boxed Integer, so an absent materialVersion reads as null rather than 0.
   */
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
