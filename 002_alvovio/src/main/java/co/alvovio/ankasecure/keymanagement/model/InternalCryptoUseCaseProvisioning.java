/*
 * Wraps the result of creating an internal crypto use case: a required response object and an
 * optional secret handle. The constructor rejects a null response with a NullPointerException but
 * accepts a null secret, which clientSecret() then reports as an empty Optional. close forwards to
 * the secret only when one is present, so the handle handed out by clientSecret() shares this
 * object's lifetime. toString prints the use case id but only "absent" or "[REDACTED]" in place of
 * the secret.
 */
package co.alvovio.ankasecure.keymanagement.model;

import co.alvovio.ankasecure.keymanagement.security.SecretChars;
import co.alvovio.keymanagement.client.keymanagement.model.InternalCryptoUseCaseResponse;

import java.util.Objects;
import java.util.Optional;

/** Creation result. The client secret, if any, is carried by this handle and redacted from diagnostics. */
public final class InternalCryptoUseCaseProvisioning implements AutoCloseable {
  private final InternalCryptoUseCaseResponse useCase;
  private final SecretChars clientSecret;

  public InternalCryptoUseCaseProvisioning(
      final InternalCryptoUseCaseResponse useCase, final SecretChars clientSecret) {
    this.useCase = Objects.requireNonNull(useCase, "useCase");
    this.clientSecret = clientSecret;
  }

  public InternalCryptoUseCaseResponse useCase() {
    return useCase;
  }

  public Optional<SecretChars> clientSecret() {
    return Optional.ofNullable(clientSecret);
  }

  @Override
  public void close() {
    if (clientSecret != null) {
      clientSecret.close();
    }
  }

  @Override
  public String toString() {
    return "InternalCryptoUseCaseProvisioning{useCaseId="
        + useCase.getUseCaseId()
        + ", clientSecret="
        + (clientSecret == null ? "absent" : "[REDACTED]")
        + "}";
  }
}
