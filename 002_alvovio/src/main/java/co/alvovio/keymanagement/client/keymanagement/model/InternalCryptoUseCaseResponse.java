/*
 * Carries a use case identifier and its nested CredentialBlock, both nullable. Only the credential
 * has a fluent setter, which returns this for chaining.
 */
package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.UUID;

/**
 * An internal crypto use case with its status and credential.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class InternalCryptoUseCaseResponse extends AbstractOpenApiModel {
  @SerializedName("useCaseId")
  @Nullable
  private UUID useCaseId;

  @SerializedName("credential")
  @Nullable
  private CredentialBlock credential;

  @Nullable
  public UUID getUseCaseId() {
    return useCaseId;
  }

  public InternalCryptoUseCaseResponse credential(@Nullable CredentialBlock credential) {
    this.credential = credential;
    return this;
  }

  /**
   * Returns the stored block itself, not a copy, so changes made through its setters show here
   * too.
   */
  @Nullable
  public CredentialBlock getCredential() {
    return credential;
  }
}
