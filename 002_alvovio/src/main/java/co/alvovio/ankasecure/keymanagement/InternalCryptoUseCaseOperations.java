/*
 * Provisions and manages a tenant's internal crypto use cases: paged listing with a status filter,
 * create, read, revoke, renew, suspend and resume. Each method null-checks its inputs and makes
 * one tenant-scoped call on the generated InternalCryptoUseCasesApi inside Calls.run. Only create
 * post-processes its result. It pulls any client secret out of the returned credential into a
 * SecretChars and pairs it with the response, so the response object that callers keep no longer
 * holds the secret.
 */
package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.model.InternalCryptoUseCaseProvisioning;
import co.alvovio.ankasecure.keymanagement.query.InternalCryptoUseCaseListQuery;
import co.alvovio.ankasecure.keymanagement.security.SecretChars;
import co.alvovio.keymanagement.client.keymanagement.api.InternalCryptoUseCasesApi;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.model.CreateInternalCryptoUseCaseRequest;
import co.alvovio.keymanagement.client.keymanagement.model.CredentialBlock;
import co.alvovio.keymanagement.client.keymanagement.model.InternalCryptoUseCaseResponse;
import co.alvovio.keymanagement.client.keymanagement.model.PageInternalCryptoUseCaseResponse;
import co.alvovio.keymanagement.client.keymanagement.model.RevokeInternalCryptoUseCaseRequest;
import co.alvovio.keymanagement.client.keymanagement.model.SuspendInternalCryptoUseCaseRequest;

import java.util.Objects;
import java.util.UUID;

/**
 * Internal crypto use case provisioning. Create returns an
 * {@link InternalCryptoUseCaseProvisioning}: when the API response carries a {@code client_secret},
 * it is moved out of the response into a {@link SecretChars}.
 */
public final class InternalCryptoUseCaseOperations {
    private final InternalCryptoUseCasesApi useCases;
    private final UUID tenantId;

    InternalCryptoUseCaseOperations(ApiClient client, UUID tenantId) {
        this.useCases = new InternalCryptoUseCasesApi(client);
        this.tenantId = Objects.requireNonNull(tenantId, "tenantId");
    }

    public PageInternalCryptoUseCaseResponse list(InternalCryptoUseCaseListQuery query) {
        Objects.requireNonNull(query, "query");
        return Calls.run("Internal crypto use case listing",
                () -> useCases.listInternalCryptoUseCases(
                        tenantId, query.status(), query.page(), query.size(), query.sort()));
    }

    public InternalCryptoUseCaseProvisioning create(CreateInternalCryptoUseCaseRequest request) {
        Objects.requireNonNull(request, "request");
        InternalCryptoUseCaseResponse created = Calls.run("Internal crypto use case creation",
                () -> useCases.createInternalCryptoUseCase(tenantId, request));
        // Move the secret out of the response record.
        SecretChars secret = null;
        // The secret stays null when the response has no credential or no client secret, and the
        // response is then returned unchanged.
        CredentialBlock credential = created.getCredential();
        if (credential != null && credential.getClientSecret() != null) {
            // The secret is copied into a fresh char array owned by the SecretChars.
            secret = new SecretChars(credential.getClientSecret().toCharArray());
            // The response is changed in place: its credential is replaced by a new block carrying
            // only credentialId, clientId and mechanism, so the secret cannot be reached through
            // the returned response.
            created.credential(new CredentialBlock()
                    .credentialId(credential.getCredentialId())
                    .clientId(credential.getClientId())
                    .mechanism(credential.getMechanism()));
        }
        // Pairs the stripped response with the extracted secret, which may be null.
        return new InternalCryptoUseCaseProvisioning(created, secret);
    }

    public InternalCryptoUseCaseResponse get(UUID useCaseId) {
        Objects.requireNonNull(useCaseId, "useCaseId");
        return Calls.run("Internal crypto use case read",
                () -> useCases.getInternalCryptoUseCase(tenantId, useCaseId));
    }

    public void revoke(UUID useCaseId, RevokeInternalCryptoUseCaseRequest request) {
        Objects.requireNonNull(useCaseId, "useCaseId");
        Objects.requireNonNull(request, "request");
        // Revocation returns nothing to the caller.
        Calls.run("Internal crypto use case revocation",
                () -> useCases.revokeInternalCryptoUseCase(tenantId, useCaseId, request));
    }

    public InternalCryptoUseCaseResponse renew(UUID useCaseId) {
        Objects.requireNonNull(useCaseId, "useCaseId");
        // Renewal takes only the id and returns the use case as a plain response, not a
        // provisioning result, so no secret is extracted here.
        return Calls.run("Internal crypto use case renewal",
                () -> useCases.renewInternalCryptoUseCase(tenantId, useCaseId));
    }

    public InternalCryptoUseCaseResponse suspend(UUID useCaseId, SuspendInternalCryptoUseCaseRequest request) {
        Objects.requireNonNull(useCaseId, "useCaseId");
        Objects.requireNonNull(request, "request");
        return Calls.run("Internal crypto use case suspension",
                () -> useCases.suspendInternalCryptoUseCase(tenantId, useCaseId, request));
    }

    public InternalCryptoUseCaseResponse resume(UUID useCaseId) {
        Objects.requireNonNull(useCaseId, "useCaseId");
        return Calls.run("Internal crypto use case resumption",
                () -> useCases.resumeInternalCryptoUseCase(tenantId, useCaseId));
    }
}
