package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/**
 * Request to create a draft exchange between two endpoints in an exchange context.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class ExchangeCreateRequest extends AbstractOpenApiModel {
  @SerializedName("name")
  @Nullable
  private String name;

  @SerializedName("description")
  @Nullable
  private String description;

  @SerializedName("exchangeContextId")
  @Nullable
  private UUID exchangeContextId;

  @SerializedName("relationship")
  @Nullable
  private String relationship;

  @SerializedName("originApplicationId")
  @Nullable
  private UUID originApplicationId;

  @SerializedName("destinationApplicationId")
  @Nullable
  private UUID destinationApplicationId;

  @SerializedName("counterparty")
  @Nullable
  private String counterparty;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList(
      "name", "description", "exchangeContextId", "relationship", "originApplicationId",
      "destinationApplicationId", "counterparty"));

  /**
   * Create an instance of ExchangeCreateRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of ExchangeCreateRequest
   */
  public static ExchangeCreateRequest fromJson(String jsonString) {
    return fromJson(jsonString, ExchangeCreateRequest.class);
  }
}
