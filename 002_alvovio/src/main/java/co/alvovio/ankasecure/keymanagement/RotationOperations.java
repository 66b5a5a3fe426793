/*
 * Drives key rotation for one tenant through two generated APIs built on one ApiClient. The
 * lifecycle API rotates a key and reports whether rotation is admissible now. The schedule API
 * reads or replaces a key's managed rotation schedule and lists that schedule's executions. Every
 * method null-checks its required arguments, then runs the call through Calls.run under a label
 * naming the operation, with the tenant fixed at construction.
 */
package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.query.RotationExecutionListQuery;
import co.alvovio.keymanagement.client.keymanagement.api.KeyRotationScheduleApi;
import co.alvovio.keymanagement.client.keymanagement.api.TenantResourcesKeyLifecycleApi;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.model.KeyRotationExecutionsResponse;
import co.alvovio.keymanagement.client.keymanagement.model.KeyRotationScheduleRequest;
import co.alvovio.keymanagement.client.keymanagement.model.KeyRotationScheduleView;
import co.alvovio.keymanagement.client.keymanagement.model.KeySummaryResponse;
import co.alvovio.keymanagement.client.keymanagement.model.RotationAdmissibilityResponse;
import co.alvovio.keymanagement.client.keymanagement.model.RotationRequest;

import java.util.Objects;
import java.util.UUID;

/** Key rotation — manual, admissibility-checked, scheduled, and observed. */
public final class RotationOperations {
    private final TenantResourcesKeyLifecycleApi lifecycle;
    private final KeyRotationScheduleApi schedules;
    private final UUID tenantId;

    RotationOperations(ApiClient client, UUID tenantId) {
        this.lifecycle = new TenantResourcesKeyLifecycleApi(client);
        this.schedules = new KeyRotationScheduleApi(client);
        // Both APIs are built on the same client, so they share its configuration, and the tenant
        // id is passed with every call.
        this.tenantId = Objects.requireNonNull(tenantId, "tenantId");
    }

    /** Rotates a key without an idempotency key. */
    public KeySummaryResponse rotate(String kid, RotationRequest request) {
        // Passes null for the idempotency key, which is how a rotation without one is sent.
        return rotate(kid, request, null);
    }

    /** Rotates a key with an optional idempotency key, so that a retry can be recognised as the same operation. */
    public KeySummaryResponse rotate(String kid, RotationRequest request, String idempotencyKey) {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(request, "request");
        // The idempotency key is not null-checked; null is forwarded to rotateKey unchanged, while
        // a missing kid or request fails before any call.
        return Calls.run("Key rotation", () -> this.lifecycle.rotateKey(this.tenantId, kid, request, idempotencyKey));
    }

    /** The admissibility of rotating the key now. */
    public RotationAdmissibilityResponse admissibility(String kid) {
        Objects.requireNonNull(kid, "kid");
        return Calls.run("Rotation admissibility", () -> this.lifecycle.rotationAdmissibility(this.tenantId, kid));
    }

    /** The kid's managed rotation schedule. */
    public KeyRotationScheduleView schedule(String kid) {
        Objects.requireNonNull(kid, "kid");
        // Schedule reads and replacements go to the schedule API, not the lifecycle API that
        // rotate and admissibility use.
        return Calls.run("Rotation schedule read", () -> this.schedules.getKeyRotationSchedule(this.tenantId, kid));
    }

    /** Replaces the kid's managed rotation schedule. */
    public KeyRotationScheduleView replaceSchedule(String kid, KeyRotationScheduleRequest request) {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(request, "request");
        return Calls.run("Rotation schedule replacement",
                () -> this.schedules.replaceKeyRotationSchedule(this.tenantId, kid, request));
    }

    /**
     * Lists the executions of the kid's rotation schedule one page at a time; only the query's
     * page and size are read and sent.
     */
    public KeyRotationExecutionsResponse listExecutions(String kid, RotationExecutionListQuery query) {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(query, "query");
        return Calls.run("Rotation execution listing",
                () -> this.schedules.listKeyRotationExecutions(this.tenantId, kid, query.page(), query.size()));
    }
}
