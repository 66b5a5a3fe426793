/*
 * One recipient entry of a PKCS#7/CMS analysis, filled by Gson and read through getters. issuerDN
 * and serialNumber stay as text exactly as received, and index is a boxed Integer that is null
 * when omitted.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * One recipient found in a PKCS#7/CMS enveloped structure.
 */
public class RecipientMetadata {
  @SerializedName("index")
  private Integer index;

  @SerializedName("keyEncryptionAlgorithm")
  private String keyEncryptionAlgorithm;

  @SerializedName("issuerDN")
  private String issuerDN;

  @SerializedName("serialNumber")
  private String serialNumber;

  public Integer getIndex() {
    return index;
  }

  public String getKeyEncryptionAlgorithm() {
    return keyEncryptionAlgorithm;
  }

  public String getIssuerDN() {
    return issuerDN;
  }

  public String getSerialNumber() {
    return serialNumber;
  }
}
