package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The rotation schedule that replaces a key's current one.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class KeyRotationScheduleRequest extends AbstractOpenApiModel {
  @SerializedName("enabled")
  @Nullable
  private Boolean enabled;

  @SerializedName("intervalDays")
  @Nullable
  private Integer intervalDays;

  @SerializedName("nextRotationAt")
  @Nullable
  private String nextRotationAt;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList(
      "enabled", "intervalDays", "nextRotationAt"));

  /**
   * Create an instance of KeyRotationScheduleRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of KeyRotationScheduleRequest
   */
  public static KeyRotationScheduleRequest fromJson(String jsonString) {
    return fromJson(jsonString, KeyRotationScheduleRequest.class);
  }
}
