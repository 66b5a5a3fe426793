package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/**
 * Request to pin a capability grant to a constraint policy version.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class ReplaceCapabilityGrantPolicyVersionRequest extends AbstractOpenApiModel {
  @SerializedName("constraintPolicyVersionId")
  @Nullable
  private UUID constraintPolicyVersionId;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList(
      "constraintPolicyVersionId"));

  /**
   * Create an instance of ReplaceCapabilityGrantPolicyVersionRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of ReplaceCapabilityGrantPolicyVersionRequest
   */
  public static ReplaceCapabilityGrantPolicyVersionRequest fromJson(String jsonString) {
    return fromJson(jsonString, ReplaceCapabilityGrantPolicyVersionRequest.class);
  }
}
