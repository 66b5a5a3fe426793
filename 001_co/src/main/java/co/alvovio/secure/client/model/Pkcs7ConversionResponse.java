/*
 * Result of converting PKCS#7 to JOSE. joseToken carries the produced token as text, structure and
 * serialization describe its shape, and warnings lists any server notes; Gson fills all four, and
 * the class has getters only.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of {@code POST /api/v3/migration/convert-pkcs7-to-jose}.
 */
public class Pkcs7ConversionResponse {
  @SerializedName("structure")
  private String structure;

  @SerializedName("serialization")
  private String serialization;

  @SerializedName("joseToken")
  private String joseToken;

  @SerializedName("warnings")
  private List<String> warnings;

  public String getStructure() {
    return structure;
  }

  public String getSerialization() {
    return serialization;
  }

  public String getJoseToken() {
    return joseToken;
  }

  public List<String> getWarnings() {
    return warnings;
  }
}
