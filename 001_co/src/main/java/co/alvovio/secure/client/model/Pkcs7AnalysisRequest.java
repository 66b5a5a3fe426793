/*
 * Request for a PKCS#7/CMS analysis, built by chaining pkcs7Data and decryptionKid. Each setter
 * stores its argument and returns this instance, and only decryptionKid can be read back.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request of {@code POST /api/v3/migration/analyze-pkcs7}.
 */
public class Pkcs7AnalysisRequest {
  /** PKCS#7/CMS structure, standard Base64. */
  @SerializedName("pkcs7Data")
  private String pkcs7Data;

  @SerializedName("decryptionKid")
  private String decryptionKid;

  public Pkcs7AnalysisRequest pkcs7Data(String pkcs7Data) {
    this.pkcs7Data = pkcs7Data;
    return this;
  }

  public Pkcs7AnalysisRequest decryptionKid(String decryptionKid) {
    this.decryptionKid = decryptionKid;
    return this;
  }

  public String getDecryptionKid() {
    return decryptionKid;
  }
}
