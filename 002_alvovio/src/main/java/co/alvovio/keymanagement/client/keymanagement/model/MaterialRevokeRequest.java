package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Request to revoke one material version of a key, with the lifecycle cause and the reason.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class MaterialRevokeRequest extends AbstractOpenApiModel {
  @SerializedName("cause")
  @Nullable
  private String cause;

  @SerializedName("reason")
  @Nullable
  private String reason;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList("cause", "reason"));

  /**
   * Create an instance of MaterialRevokeRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of MaterialRevokeRequest
   */
  public static MaterialRevokeRequest fromJson(String jsonString) {
    return fromJson(jsonString, MaterialRevokeRequest.class);
  }
}
