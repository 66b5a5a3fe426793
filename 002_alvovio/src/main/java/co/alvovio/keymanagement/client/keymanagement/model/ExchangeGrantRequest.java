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
 * Request to add a capability grant owned by an exchange, in its exchange context.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class ExchangeGrantRequest extends AbstractOpenApiModel {
  @SerializedName("actorId")
  @Nullable
  private UUID actorId;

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
      "actorId", "capabilities", "assetKids", "keyPairs", "constraintPolicyId"));

  /**
   * Create an instance of ExchangeGrantRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of ExchangeGrantRequest
   */
  public static ExchangeGrantRequest fromJson(String jsonString) {
    return fromJson(jsonString, ExchangeGrantRequest.class);
  }
}
