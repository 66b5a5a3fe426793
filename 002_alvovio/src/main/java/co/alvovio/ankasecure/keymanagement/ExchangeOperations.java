/*
 * Manages cryptographic exchanges and their capability grants. Unlike the tenant-scoped operation
 * classes, it holds no tenant id: each call identifies an exchange only by its UUID, plus filters
 * when listing. Each method null-checks its inputs, then makes one call on the generated
 * CryptographicExchangesApi inside Calls.run with an operation label. The methods cover a draft's
 * edits, discard and clone, validation, activation preview and activation, then suspend, resume
 * and revoke; no order among them is enforced here, and each request is forwarded as given.
 */
package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.query.ExchangeListQuery;
import co.alvovio.keymanagement.client.keymanagement.api.CryptographicExchangesApi;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.model.ActivateRequest;
import co.alvovio.keymanagement.client.keymanagement.model.CapabilityGrantResponse;
import co.alvovio.keymanagement.client.keymanagement.model.CloneRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ExchangeActivationPreviewResponse;
import co.alvovio.keymanagement.client.keymanagement.model.ExchangeCreateRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ExchangeDetailResponse;
import co.alvovio.keymanagement.client.keymanagement.model.ExchangeGrantRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ExchangeUpdateRequest;
import co.alvovio.keymanagement.client.keymanagement.model.PageExchangeListItemResponse;
import co.alvovio.keymanagement.client.keymanagement.model.ResumeExchangeRequest;
import co.alvovio.keymanagement.client.keymanagement.model.RevokeExchangeGrantRequest;
import co.alvovio.keymanagement.client.keymanagement.model.RevokeExchangeRequest;
import co.alvovio.keymanagement.client.keymanagement.model.SuspendExchangeRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ValidationResultResponse;

import java.util.Objects;
import java.util.UUID;

/**
 * Cryptographic exchanges — list, draft lifecycle, activation, suspension, revocation — plus
 * capability grants.
 */
public final class ExchangeOperations {
    private final CryptographicExchangesApi exchanges;

    /**
     * The client is not null-checked and is only used to build the API wrapper; no tenant is
     * bound.
     */
    ExchangeOperations(ApiClient client) {
        this.exchanges = new CryptographicExchangesApi(client);
    }

    public PageExchangeListItemResponse list(ExchangeListQuery query) {
        Objects.requireNonNull(query, "query");
        // The eleven list arguments are passed by position, so their order must match the
        // generated listExchanges signature: seven filters, then page, size, sortBy and
        // sortDirection. Swapping two arguments of the same type would still compile but send the
        // wrong filter.
        return Calls.run("Exchange listing",
                () -> exchanges.listExchanges(query.status(), query.counterparty(), query.applicationId(),
                        query.relationship(), query.exchangeContextId(), query.ownerPrincipalId(), query.nameSearch(),
                        query.page(), query.size(), query.sortBy(), query.sortDirection()));
    }

    public ExchangeDetailResponse create(ExchangeCreateRequest request) {
        Objects.requireNonNull(request, "request");
        return Calls.run("Exchange creation", () -> exchanges.createExchange(request));
    }

    public ExchangeDetailResponse get(UUID id) {
        Objects.requireNonNull(id, "id");
        // Reads by the exchange's UUID alone, through getById.
        return Calls.run("Exchange read", () -> exchanges.getById(id));
    }

    public ExchangeDetailResponse update(UUID id, ExchangeUpdateRequest request) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(request, "request");
        return Calls.run("Exchange update", () -> exchanges.updateExchange(id, request));
    }

    /** Discard a draft exchange at the given version. */
    public void discardDraft(UUID id, int version) {
        Objects.requireNonNull(id, "id");
        // The version is sent with the discard and is not checked here; any int goes out as given.
        Calls.run("Exchange draft discard", () -> exchanges.discardDraft(id, version));
    }

    /** Clone the exchange. */
    public ExchangeDetailResponse cloneExchange(UUID id, CloneRequest request) {
        Objects.requireNonNull(id, "id");
        // The clone request is forwarded to the API as given.
        return Calls.run("Exchange clone", () -> exchanges.cloneExchange(id, request));
    }

    public ValidationResultResponse validate(UUID id) {
        Objects.requireNonNull(id, "id");
        // Needs only the id; no request body is sent.
        return Calls.run("Exchange validation", () -> exchanges.validateExchange(id));
    }

    public ExchangeActivationPreviewResponse previewActivation(UUID id) {
        Objects.requireNonNull(id, "id");
        // Like validate, the preview sends only the id, whereas activate also requires an
        // ActivateRequest body.
        return Calls.run("Exchange activation preview", () -> exchanges.previewExchangeActivation(id));
    }

    public ExchangeDetailResponse activate(UUID id, ActivateRequest request) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(request, "request");
        return Calls.run("Exchange activation", () -> exchanges.activateExchange(id, request));
    }

    public ExchangeDetailResponse suspend(UUID id, SuspendExchangeRequest request) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(request, "request");
        return Calls.run("Exchange suspension", () -> exchanges.suspendExchange(id, request));
    }

    public ExchangeDetailResponse resume(UUID id, ResumeExchangeRequest request) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(request, "request");
        // Unlike resume in the exchange-context operations, this resume takes a required request
        // body.
        return Calls.run("Exchange resumption", () -> exchanges.resumeExchange(id, request));
    }

    public ExchangeDetailResponse revoke(UUID id, RevokeExchangeRequest request) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(request, "request");
        return Calls.run("Exchange revocation", () -> exchanges.revokeExchange(id, request));
    }

    public CapabilityGrantResponse createGrant(UUID id, ExchangeGrantRequest request) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(request, "request");
        // Grants are created under an exchange id and come back as a CapabilityGrantResponse.
        return Calls.run("Exchange grant creation", () -> exchanges.createExchangeGrant(id, request));
    }

    public void revokeGrant(UUID id, UUID grantId, RevokeExchangeGrantRequest request) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(grantId, "grantId");
        Objects.requireNonNull(request, "request");
        // Both the exchange id and the grant id are required, and the revocation returns nothing.
        Calls.run("Exchange grant revocation", () -> exchanges.revokeExchangeGrant(id, grantId, request));
    }
}
