/*
 * Re-sign result, deserialized by Gson. Besides the new JWS text, it reports both sides of the
 * change: the old-key fields describe the source signature and the new-key fields describe the
 * target, and warnings lists any notes.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of {@code POST /api/v3/crypto/resign}.
 */
public class ResignJwsResponse {
  /** Compact or General JSON JWS text. */
  @SerializedName("jwsToken")
  private String jwsToken;

  @SerializedName("oldKeyRequested")
  private String oldKeyRequested;

  /**
   * sourceMaterialVersion pairs with the old key and targetMaterialVersion with the new one; both
   * are boxed and are null when omitted.
   */
  @SerializedName("sourceMaterialVersion")
  private Integer sourceMaterialVersion;

  @SerializedName("oldKeyAlgorithmUsed")
  private String oldKeyAlgorithmUsed;

  /**
   * The new-key trio mirrors the old-key trio field for field.
   */
  @SerializedName("newKeyRequested")
  private String newKeyRequested;

  @SerializedName("targetMaterialVersion")
  private Integer targetMaterialVersion;

  @SerializedName("newKeyAlgorithmUsed")
  private String newKeyAlgorithmUsed;

  @SerializedName("warnings")
  private List<String> warnings;

  public String getJwsToken() {
    return jwsToken;
  }

  public String getOldKeyRequested() {
    return oldKeyRequested;
  }

  public Integer getSourceMaterialVersion() {
    return sourceMaterialVersion;
  }

  public String getOldKeyAlgorithmUsed() {
    return oldKeyAlgorithmUsed;
  }

  public String getNewKeyRequested() {
    return newKeyRequested;
  }

  public Integer getTargetMaterialVersion() {
    return targetMaterialVersion;
  }

  public String getNewKeyAlgorithmUsed() {
    return newKeyAlgorithmUsed;
  }

  public List<String> getWarnings() {
    return warnings;
  }
}
