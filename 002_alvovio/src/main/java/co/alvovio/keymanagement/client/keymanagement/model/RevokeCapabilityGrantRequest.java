package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Request to revoke a capability grant, with the reason for the audit trail.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class RevokeCapabilityGrantRequest extends AbstractOpenApiModel {
  @SerializedName("reason")
  @Nullable
  private String reason;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList("reason"));

  /**
   * Create an instance of RevokeCapabilityGrantRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of RevokeCapabilityGrantRequest
   */
  public static RevokeCapabilityGrantRequest fromJson(String jsonString) {
    return fromJson(jsonString, RevokeCapabilityGrantRequest.class);
  }
}
