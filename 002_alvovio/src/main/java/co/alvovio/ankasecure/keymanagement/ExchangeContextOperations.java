/*
 * Manages a tenant's exchange contexts: paged listing, single reads, create, update and delete,
 * plus the suspend, resume and close state transitions. Each method null-checks its inputs, then
 * calls one generated ExchangeContextsApi method with the tenant id fixed at construction, inside
 * Calls.run with an operation label. No rule about which transition is allowed from which state is
 * checked here; the request simply goes out.
 */
package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.query.ExchangeContextListQuery;
import co.alvovio.keymanagement.client.keymanagement.api.ExchangeContextsApi;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.model.CloseExchangeContextRequest;
import co.alvovio.keymanagement.client.keymanagement.model.CreateExchangeContextRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ExchangeContextResponse;
import co.alvovio.keymanagement.client.keymanagement.model.PageExchangeContextResponse;
import co.alvovio.keymanagement.client.keymanagement.model.SuspendExchangeContextRequest;
import co.alvovio.keymanagement.client.keymanagement.model.UpdateExchangeContextRequest;

import java.util.Objects;
import java.util.UUID;

/**
 * Exchange context lifecycle: list, read, create, update, delete, and the suspend/resume/close transitions.
 */
public final class ExchangeContextOperations {
    private final ExchangeContextsApi contexts;
    private final UUID tenantId;

    /**
     * Only tenantId is null-checked; the client is handed straight to the generated API wrapper.
     */
    ExchangeContextOperations(ApiClient client, UUID tenantId) {
        this.contexts = new ExchangeContextsApi(client);
        this.tenantId = Objects.requireNonNull(tenantId, "tenantId");
    }

    public PageExchangeContextResponse list(ExchangeContextListQuery query) {
        Objects.requireNonNull(query, "query");
        return Calls.run("Exchange context listing",
                () -> contexts.listTenantExchangeContexts(tenantId, query.page(), query.size(), query.sort()));
    }

    public ExchangeContextResponse get(UUID contextId) {
        Objects.requireNonNull(contextId, "contextId");
        return Calls.run("Exchange context read", () -> contexts.getExchangeContext(tenantId, contextId));
    }

    public ExchangeContextResponse create(CreateExchangeContextRequest request) {
        Objects.requireNonNull(request, "request");
        return Calls.run("Exchange context creation", () -> contexts.createExchangeContext(tenantId, request));
    }

    public ExchangeContextResponse update(UUID contextId, UpdateExchangeContextRequest request) {
        Objects.requireNonNull(contextId, "contextId");
        Objects.requireNonNull(request, "request");
        // Both the id and the request body are required; the id selects the context and the body
        // carries the changes.
        return Calls.run("Exchange context update",
                () -> contexts.updateExchangeContext(tenantId, contextId, request));
    }

    public void delete(UUID contextId) {
        Objects.requireNonNull(contextId, "contextId");
        // Any result of the delete call is discarded and the method returns nothing.
        Calls.run("Exchange context deletion", () -> contexts.deleteExchangeContext(tenantId, contextId));
    }

    public ExchangeContextResponse suspend(UUID contextId, SuspendExchangeContextRequest request) {
        Objects.requireNonNull(contextId, "contextId");
        Objects.requireNonNull(request, "request");
        // The suspend request body is required and is forwarded unchanged with the tenant and
        // context ids.
        return Calls.run("Exchange context suspension",
                () -> contexts.suspendExchangeContext(tenantId, contextId, request));
    }

    public ExchangeContextResponse resume(UUID contextId) {
        Objects.requireNonNull(contextId, "contextId");
        // Resume needs no request body, unlike suspend and close, which both require one.
        return Calls.run("Exchange context resumption", () -> contexts.resumeExchangeContext(tenantId, contextId));
    }

    public ExchangeContextResponse close(UUID contextId, CloseExchangeContextRequest request) {
        Objects.requireNonNull(contextId, "contextId");
        Objects.requireNonNull(request, "request");
        return Calls.run("Exchange context closure",
                () -> contexts.closeExchangeContext(tenantId, contextId, request));
    }
}
