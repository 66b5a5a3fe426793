package co.alvovio.secure.client.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.Set;

/**
 * Qualified timestamp found on a signature.
 */
public class QualifiedTimestamp {
  @SerializedName("present")
  private Boolean present;

  @SerializedName("trustStatus")
  private TrustStatusEnum trustStatus;

  /** Generation time, ISO-8601. */
  @SerializedName("genTime")
  private String genTime;

  @SerializedName("serialNumber")
  private String serialNumber;

  @SerializedName("policyOid")
  private String policyOid;

  public Boolean getPresent() {
    return present;
  }

  public TrustStatusEnum getTrustStatus() {
    return trustStatus;
  }

  public String getGenTime() {
    return genTime;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public String getPolicyOid() {
    return policyOid;
  }

  /** JSON keys of QualifiedTimestamp; validateJsonElement rejects any other key. */
  public static final Set<String> openapiFields = Set.of("present", "trustStatus", "genTime", "serialNumber", "policyOid");
  /** JSON keys that must be present. */
  public static final Set<String> openapiRequiredFields = Set.of();

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is invalid with respect to QualifiedTimestamp
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    JsonFields.check(jsonElement, "QualifiedTimestamp", openapiFields, openapiRequiredFields);
  }

  /** Trust status of the timestamp. */
  public enum TrustStatusEnum {
    TRUSTED, UNTRUSTED, UNKNOWN, UNKNOWN_DEFAULT_OPEN_API;

    /** The wire value, which is the constant name. */
    public String getValue() {
      return name();
    }
  }
}
