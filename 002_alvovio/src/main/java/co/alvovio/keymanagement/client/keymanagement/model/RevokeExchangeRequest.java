package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Request to revoke an exchange at the version read, with the reason for the audit trail.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class RevokeExchangeRequest extends AbstractOpenApiModel {
  @SerializedName("version")
  @Nullable
  private Integer version;

  @SerializedName("reason")
  @Nullable
  private String reason;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList("version", "reason"));

  /**
   * Create an instance of RevokeExchangeRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of RevokeExchangeRequest
   */
  public static RevokeExchangeRequest fromJson(String jsonString) {
    return fromJson(jsonString, RevokeExchangeRequest.class);
  }
}
