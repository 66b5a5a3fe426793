package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Request to create (or preview) a capability grant for an actor in an exchange context.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class CreateCapabilityGrantRequest extends AbstractOpenApiModel {
  @SerializedName("actorId")
  @Nullable
  private UUID actorId;

  @SerializedName("exchangeContextId")
  @Nullable
  private UUID exchangeContextId;

  @SerializedName("capabilities")
  @Nullable
  private List<String> capabilities;

  @SerializedName("assetKids")
  @Nullable
  private List<String> assetKids;

  @SerializedName("keyPairs")
  @Nullable
  private List<Map<String, String>> keyPairs;

  @SerializedName("constraintPolicyId")
  @Nullable
  private UUID constraintPolicyId;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList(
      "actorId", "exchangeContextId", "capabilities", "assetKids", "keyPairs",
      "constraintPolicyId"));

  /**
   * Create an instance of CreateCapabilityGrantRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of CreateCapabilityGrantRequest
   */
  public static CreateCapabilityGrantRequest fromJson(String jsonString) {
    return fromJson(jsonString, CreateCapabilityGrantRequest.class);
  }
}
