package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Request to provision an internal crypto use case: its identity, grants and credential.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class CreateInternalCryptoUseCaseRequest extends AbstractOpenApiModel {
  @SerializedName("name")
  @Nullable
  private String name;

  @SerializedName("description")
  @Nullable
  private String description;

  @SerializedName("capabilities")
  @Nullable
  private List<String> capabilities;

  @SerializedName("assetKids")
  @Nullable
  private List<String> assetKids;

  @SerializedName("constraintPolicyId")
  @Nullable
  private UUID constraintPolicyId;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList(
      "name", "description", "capabilities", "assetKids", "constraintPolicyId"));

  /**
   * Create an instance of CreateInternalCryptoUseCaseRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of CreateInternalCryptoUseCaseRequest
   */
  public static CreateInternalCryptoUseCaseRequest fromJson(String jsonString) {
    return fromJson(jsonString, CreateInternalCryptoUseCaseRequest.class);
  }
}
