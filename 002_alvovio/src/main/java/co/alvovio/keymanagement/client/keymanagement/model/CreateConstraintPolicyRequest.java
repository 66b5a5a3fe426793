package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * A constraint policy as created, or as it replaces the current one on update.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class CreateConstraintPolicyRequest extends AbstractOpenApiModel {
  @SerializedName("name")
  @Nullable
  private String name;

  @SerializedName("description")
  @Nullable
  private String description;

  @SerializedName("maxUses")
  @Nullable
  private Integer maxUses;

  @SerializedName("validFrom")
  @Nullable
  private String validFrom;

  @SerializedName("validUntil")
  @Nullable
  private String validUntil;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList(
      "name", "description", "maxUses", "validFrom", "validUntil"));

  /**
   * Create an instance of CreateConstraintPolicyRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of CreateConstraintPolicyRequest
   */
  public static CreateConstraintPolicyRequest fromJson(String jsonString) {
    return fromJson(jsonString, CreateConstraintPolicyRequest.class);
  }
}
