package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Request to destroy one material version once a quorum approves it and the cooling-off period ends.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class MaterialMarkForDestructionRequest extends AbstractOpenApiModel {
  @SerializedName("reason")
  @Nullable
  private String reason;

  @SerializedName("coolingOffDays")
  @Nullable
  private Integer coolingOffDays;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList(
      "reason", "coolingOffDays"));

  /**
   * Create an instance of MaterialMarkForDestructionRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of MaterialMarkForDestructionRequest
   */
  public static MaterialMarkForDestructionRequest fromJson(String jsonString) {
    return fromJson(jsonString, MaterialMarkForDestructionRequest.class);
  }
}
