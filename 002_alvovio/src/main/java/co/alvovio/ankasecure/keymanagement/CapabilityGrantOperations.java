/*
 * Exposes a tenant's capability-grant endpoints as plain Java methods over the generated
 * CapabilityGrantsApi. Each public method first rejects null required arguments with
 * NullPointerException, before any request is built. It then hands the generated call to Calls.run
 * with a short label, so an ApiException comes back as the SDK exception ProblemMapper builds for
 * that label. The tenant id is fixed at construction and passed as the first argument of every
 * call, so a caller of these methods has no way to name another tenant.
 */
package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.query.CapabilityGrantListQuery;
import co.alvovio.keymanagement.client.keymanagement.api.CapabilityGrantsApi;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.model.CapabilityGrantEffectiveRestrictions;
import co.alvovio.keymanagement.client.keymanagement.model.CapabilityGrantPolicyAssignment;
import co.alvovio.keymanagement.client.keymanagement.model.CapabilityGrantResponse;
import co.alvovio.keymanagement.client.keymanagement.model.ConferralPlanResponse;
import co.alvovio.keymanagement.client.keymanagement.model.CreateCapabilityGrantRequest;
import co.alvovio.keymanagement.client.keymanagement.model.PageCapabilityGrantResponse;
import co.alvovio.keymanagement.client.keymanagement.model.ReplaceCapabilityGrantPolicyVersionRequest;
import co.alvovio.keymanagement.client.keymanagement.model.RevokeCapabilityGrantRequest;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Capability-grant operations scoped to a tenant: listing, creation, preview,
 * lookup, revocation, policy-version re-pin, assignment listing, and
 * effective-restriction reads over the generated client.
 */
public final class CapabilityGrantOperations {

    /**
     * Built once over the shared key-management client, so every grant call inherits that client's
     * base path, timeouts, TLS setting and request interceptors.
     */
    private final CapabilityGrantsApi grants;
    private final UUID tenantId;

    CapabilityGrantOperations(ApiClient client, UUID tenantId) {
        this.grants = new CapabilityGrantsApi(client);
        // A null tenant fails here. AuthenticatedKeyManagementSdk only builds this group when the
        // issued token names a tenant, and leaves the field null for a root-tenant handle instead.
        this.tenantId = Objects.requireNonNull(tenantId, "tenantId");
    }

    /** Lists the tenant's capability grants. */
    public PageCapabilityGrantResponse list(CapabilityGrantListQuery query) {
        // Only the query object is required. Its filters and paging values are forwarded exactly
        // as the query returns them.
        Objects.requireNonNull(query, "query");
        // Arguments follow the generated method's positional order: tenant, actor, asset kid,
        // exchange context, constraint policy, then page, size and sort. Keep this order when the
        // query or the API gains a parameter.
        return Calls.<PageCapabilityGrantResponse>run("Capability grant listing", () -> grants.listCapabilityGrants(
                tenantId,
                query.actorId(),
                query.assetKid(),
                query.exchangeContextId(),
                query.constraintPolicyId(),
                query.page(),
                query.size(),
                query.sort()));
    }

    /** Creates a capability grant. */
    public CapabilityGrantResponse create(CreateCapabilityGrantRequest request) {
        Objects.requireNonNull(request, "request");
        return Calls.<CapabilityGrantResponse>run("Capability grant creation",
                () -> grants.createCapabilityGrant(tenantId, request));
    }

    /** Previews a capability grant. */
    public ConferralPlanResponse preview(CreateCapabilityGrantRequest request) {
        // Takes the same request type as create but calls the preview endpoint, returning a
        // ConferralPlanResponse rather than a created grant.
        Objects.requireNonNull(request, "request");
        return Calls.<ConferralPlanResponse>run("Capability grant preview",
                () -> grants.previewCapabilityGrant(tenantId, request));
    }

    /** Retrieves a capability grant. */
    public CapabilityGrantResponse get(UUID grantId) {
        Objects.requireNonNull(grantId, "grantId");
        return Calls.<CapabilityGrantResponse>run("Capability grant read", () -> grants.getCapabilityGrant(tenantId, grantId));
    }

    /** Revokes a capability grant. */
    public void revoke(UUID grantId, RevokeCapabilityGrantRequest request) {
        Objects.requireNonNull(grantId, "grantId");
        Objects.requireNonNull(request, "request");
        // The block lambda is void-compatible only, so this selects the no-body Calls.run
        // overload. Revocation therefore returns nothing to the caller.
        Calls.run("Capability grant revocation", () -> {
            grants.revokeCapabilityGrant(tenantId, grantId, request);
        });
    }

    /** Re-pins the grant's policy assignment to a policy version. */
    public CapabilityGrantPolicyAssignment replacePolicyVersion(UUID grantId,
            ReplaceCapabilityGrantPolicyVersionRequest request) {
        Objects.requireNonNull(grantId, "grantId");
        Objects.requireNonNull(request, "request");
        // Returns the single assignment produced by the re-pin, while policyAssignments returns
        // the full list for the grant.
        return Calls.<CapabilityGrantPolicyAssignment>run("Capability grant re-pin",
                () -> grants.replaceCapabilityGrantPolicyVersion(tenantId, grantId, request));
    }

    /** Lists the grant's policy assignments. */
    public List<CapabilityGrantPolicyAssignment> policyAssignments(UUID grantId) {
        Objects.requireNonNull(grantId, "grantId");
        return Calls.<List<CapabilityGrantPolicyAssignment>>run("Capability grant policy assignment listing",
                () -> grants.listCapabilityGrantPolicyAssignments(tenantId, grantId));
    }

    /** Reads the grant's effective restrictions, optionally at an instant. */
    public CapabilityGrantEffectiveRestrictions effectiveRestrictions(UUID grantId, OffsetDateTime at) {
        // Only the grant id is checked; a null instant is handed to the generated client
        // unchanged.
        Objects.requireNonNull(grantId, "grantId");
        return Calls.<CapabilityGrantEffectiveRestrictions>run("Capability grant effective restriction read",
                () -> grants.getCapabilityGrantEffectiveRestrictions(tenantId, grantId, at));
    }
}
