/*
 * Wraps the tenant's key-lifecycle and material-version endpoints for marking whole keys or single
 * versions for destruction, cancelling those marks, and listing destruction orders. Every call is
 * scoped to the tenant fixed at construction and runs through the Calls helper under a descriptive
 * label. The two destruction requests bypass the typed API methods: they build the raw HTTP call,
 * run it with client.execute, and hand that outcome to Calls.request, which yields a
 * QuorumRequestReceipt instead of a response body.
 */
package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.model.QuorumRequestReceipt;
import co.alvovio.keymanagement.client.keymanagement.api.CryptographicIdentityLifecycleMaterialVersionsApi;
import co.alvovio.keymanagement.client.keymanagement.api.TenantResourcesKeyLifecycleApi;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.model.KeyDestructionOrderView;
import co.alvovio.keymanagement.client.keymanagement.model.MarkForDestructionRequest;
import co.alvovio.keymanagement.client.keymanagement.model.MaterialMarkForDestructionRequest;
import co.alvovio.keymanagement.client.keymanagement.model.MaterialVersionResponse;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Key destruction requests, orders, and per-version destruction. Every destruction request
 * returns a {@link QuorumRequestReceipt}.
 */
public final class DestructionOperations {
    private final TenantResourcesKeyLifecycleApi lifecycle;
    private final CryptographicIdentityLifecycleMaterialVersionsApi materials;
    /**
     * Kept, unlike in the sibling operation classes, because the destruction requests must execute
     * raw calls themselves.
     */
    private final ApiClient client;
    private final UUID tenantId;

    DestructionOperations(ApiClient client, UUID tenantId) {
        this.client = Objects.requireNonNull(client, "client");
        this.lifecycle = new TenantResourcesKeyLifecycleApi(client);
        this.materials = new CryptographicIdentityLifecycleMaterialVersionsApi(client);
        this.tenantId = Objects.requireNonNull(tenantId, "tenantId");
    }

    /** Request destruction of a key. */
    public QuorumRequestReceipt requestKey(String kid, MarkForDestructionRequest request) {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(request, "request");
        // The trailing null is the absent async callback; client.execute runs the generated call
        // synchronously, typed Void because no body is read.
        return Calls.request("Key destruction request",
                () -> client.<Void>execute(lifecycle.markKeyForDestructionCall(tenantId, kid, request, null)));
    }

    /** Cancel a scheduled key destruction. */
    public void cancelKey(String kid) {
        Objects.requireNonNull(kid, "kid");
        // Nothing is returned here, whereas cancelVersion hands back the updated material version.
        Calls.run("Key destruction cancellation", () -> lifecycle.cancelKeyDestruction(tenantId, kid));
    }

    /** Request destruction of one material version. */
    public QuorumRequestReceipt requestVersion(String stableKid, int version,
                                               MaterialMarkForDestructionRequest request) {
        Objects.requireNonNull(stableKid, "stableKid");
        Objects.requireNonNull(request, "request");
        // The version is not range-checked here; any int, including zero or a negative value, is
        // sent as given.
        return Calls.request("Key version destruction request",
                () -> client.<Void>execute(
                        materials.markKeyMaterialVersionForDestructionCall(tenantId, stableKid, version, request, null)));
    }

    /** Cancel a scheduled version destruction. */
    public MaterialVersionResponse cancelVersion(String stableKid, int version) {
        Objects.requireNonNull(stableKid, "stableKid");
        return Calls.run("Key version destruction cancellation",
                () -> materials.cancelKeyMaterialVersionDestruction(tenantId, stableKid, version));
    }

    /** The destruction orders of a key. */
    public List<KeyDestructionOrderView> orders(String kid) {
        Objects.requireNonNull(kid, "kid");
        return Calls.run("Key destruction order listing", () -> lifecycle.listKeyDestructionOrders(tenantId, kid));
    }
}
