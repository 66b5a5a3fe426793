/*
 * Holds the credential members of an internal crypto use case, mapped to JSON under the names
 * given in each @SerializedName. Fluent setters return this so calls can be chained, and getters
 * return the field as stored, which may be null.
 */
package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.UUID;

/**
 * The credential of an internal crypto use case; the client secret comes only in the answer that
 * creates it.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class CredentialBlock extends AbstractOpenApiModel {
  @SerializedName("credentialId")
  @Nullable
  private UUID credentialId;

  @SerializedName("clientId")
  @Nullable
  private String clientId;

  @SerializedName("mechanism")
  @Nullable
  private String mechanism;

  /**
   * Only a getter is declared for this member, so no method in this class assigns it and the
   * builder chain cannot set it.
   */
  @SerializedName("clientSecret")
  @Nullable
  private String clientSecret;

  public CredentialBlock credentialId(@Nullable UUID credentialId) {
    this.credentialId = credentialId;
    return this;
  }

  @Nullable
  public UUID getCredentialId() {
    return credentialId;
  }

  public CredentialBlock clientId(@Nullable String clientId) {
    this.clientId = clientId;
    return this;
  }

  @Nullable
  public String getClientId() {
    return clientId;
  }

  public CredentialBlock mechanism(@Nullable String mechanism) {
    this.mechanism = mechanism;
    return this;
  }

  @Nullable
  public String getMechanism() {
    return mechanism;
  }

  @Nullable
  public String getClientSecret() {
    return clientSecret;
  }
}
