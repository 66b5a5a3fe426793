/*
 * Exposes a tenant's quorum requests for listing, reading and cancelling by forwarding each call
 * to a generated TenantQuorumApprovalApi. The tenant is fixed at construction and passed with
 * every call. Each call null-checks its arguments first and then runs through Calls.run under a
 * label naming the operation.
 */
package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.query.QuorumRequestListQuery;
import co.alvovio.keymanagement.client.keymanagement.api.TenantQuorumApprovalApi;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.model.QuorumRequestPageResponse;
import co.alvovio.keymanagement.client.keymanagement.model.QuorumRequestResponse;

import java.util.Objects;
import java.util.UUID;

/** Observation of the quorum requests opened on a tenant. */
public final class QuorumRequestOperations {
    private final TenantQuorumApprovalApi quorum;
    private final UUID tenantId;

    QuorumRequestOperations(ApiClient client, UUID tenantId) {
        this.quorum = new TenantQuorumApprovalApi(client);
        // A null tenant fails here, at construction, rather than on the first request.
        this.tenantId = Objects.requireNonNull(tenantId, "tenantId");
    }

    /** Lists the tenant's quorum requests. */
    public QuorumRequestPageResponse list(QuorumRequestListQuery query) {
        Objects.requireNonNull(query, "query");
        // The query's fields are passed positionally in the generated method's order (status,
        // operation, target, page, size), so swapping any two would send a value under the wrong
        // parameter.
        return Calls.run("Quorum request listing", () -> this.quorum.listTenantQuorumRequests(
                this.tenantId, query.status(), query.operation(), query.target(), query.page(), query.size()));
    }

    /** Reads one quorum request. */
    public QuorumRequestResponse get(UUID requestId) {
        Objects.requireNonNull(requestId, "requestId");
        return Calls.run("Quorum request read", () -> this.quorum.getTenantQuorumRequest(this.tenantId, requestId));
    }

    /**
     * A null id fails on the requireNonNull message, and a malformed one throws
     * IllegalArgumentException from UUID.fromString, both before any request is made.
     */
    public QuorumRequestResponse get(String requestId) {
        return get(UUID.fromString(Objects.requireNonNull(requestId, "requestId")));
    }

    /** Cancels one quorum request. */
    public QuorumRequestResponse cancel(UUID requestId) {
        Objects.requireNonNull(requestId, "requestId");
        return Calls.run("Quorum request cancellation",
                () -> this.quorum.cancelTenantQuorumRequest(this.tenantId, requestId));
    }
}
