/*
 * Exposes a tenant's constraint-policy endpoints over the generated ConstraintPoliciesApi, in the
 * same pattern as the capability-grant group. Required arguments are null-checked first. The
 * generated call then runs inside Calls.run, so an ApiException comes back as the SDK exception
 * ProblemMapper builds for the given label. The tenant id is bound at construction and sent as the
 * first argument of every call.
 */
package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.query.ConstraintPolicyListQuery;
import co.alvovio.keymanagement.client.keymanagement.api.ConstraintPoliciesApi;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.model.ConstraintPolicyResponse;
import co.alvovio.keymanagement.client.keymanagement.model.ConstraintPolicyVersionComparison;
import co.alvovio.keymanagement.client.keymanagement.model.ConstraintPolicyVersionResponse;
import co.alvovio.keymanagement.client.keymanagement.model.CreateConstraintPolicyRequest;
import co.alvovio.keymanagement.client.keymanagement.model.PageConstraintPolicyResponse;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Constraint-policy operations scoped to a tenant: listing, creation, lookup,
 * update, deletion, and version listing, reads and comparison over the
 * generated client.
 */
public final class ConstraintPolicyOperations {

    private final ConstraintPoliciesApi policies;
    private final UUID tenantId;

    ConstraintPolicyOperations(ApiClient client, UUID tenantId) {
        this.policies = new ConstraintPoliciesApi(client);
        // A null tenant fails here, so an instance always has a tenant to send.
        this.tenantId = Objects.requireNonNull(tenantId, "tenantId");
    }

    /** Lists the tenant's constraint policies. */
    public PageConstraintPolicyResponse list(ConstraintPolicyListQuery query) {
        Objects.requireNonNull(query, "query");
        // Only page, size and sort are forwarded; this listing takes no filters from the query.
        return Calls.<PageConstraintPolicyResponse>run("Constraint policy listing",
                () -> policies.listConstraintPolicies(tenantId, query.page(), query.size(), query.sort()));
    }

    /** Creates a constraint policy. */
    public ConstraintPolicyResponse create(CreateConstraintPolicyRequest request) {
        Objects.requireNonNull(request, "request");
        return Calls.<ConstraintPolicyResponse>run("Constraint policy creation",
                () -> policies.createConstraintPolicy(tenantId, request));
    }

    /** Retrieves a constraint policy. */
    public ConstraintPolicyResponse get(UUID policyId) {
        Objects.requireNonNull(policyId, "policyId");
        return Calls.<ConstraintPolicyResponse>run("Constraint policy read",
                () -> policies.getConstraintPolicy(tenantId, policyId));
    }

    /** Updates a constraint policy. */
    public ConstraintPolicyResponse update(UUID policyId, CreateConstraintPolicyRequest request) {
        // Update reuses CreateConstraintPolicyRequest as its body, so an update carries the same
        // fields as a creation does.
        Objects.requireNonNull(policyId, "policyId");
        Objects.requireNonNull(request, "request");
        return Calls.<ConstraintPolicyResponse>run("Constraint policy update",
                () -> policies.updateConstraintPolicy(tenantId, policyId, request));
    }

    /** Deletes a constraint policy. */
    public void delete(UUID policyId) {
        Objects.requireNonNull(policyId, "policyId");
        // The block lambda selects the no-body Calls.run overload, since deletion returns nothing.
        Calls.run("Constraint policy deletion", () -> {
            policies.deleteConstraintPolicy(tenantId, policyId);
        });
    }

    /** Lists a policy's versions. */
    public List<ConstraintPolicyVersionResponse> versions(UUID policyId) {
        Objects.requireNonNull(policyId, "policyId");
        return Calls.<List<ConstraintPolicyVersionResponse>>run("Constraint policy version listing",
                () -> policies.listConstraintPolicyVersions(tenantId, policyId));
    }

    /** Retrieves one policy version. */
    public ConstraintPolicyVersionResponse version(UUID policyId, int version) {
        // The version number is a primitive int, so unlike the id arguments it needs no null check
        // and is forwarded as given.
        Objects.requireNonNull(policyId, "policyId");
        return Calls.<ConstraintPolicyVersionResponse>run("Constraint policy version read",
                () -> policies.getConstraintPolicyVersion(tenantId, policyId, version));
    }

    /** Compares two policy versions by id. */
    public ConstraintPolicyVersionComparison compareVersions(UUID baseVersionId, UUID targetVersionId) {
        // Both sides are named by version id alone, with no policy id, so a comparison targets the
        // two version records directly rather than version numbers within one policy.
        Objects.requireNonNull(baseVersionId, "baseVersionId");
        Objects.requireNonNull(targetVersionId, "targetVersionId");
        return Calls.<ConstraintPolicyVersionComparison>run("Constraint policy version comparison",
                () -> policies.compareConstraintPolicyVersions(tenantId, baseVersionId, targetVersionId));
    }
}
