/*
 * Lists, reads and revokes the numbered material versions of a stable key. Every call is scoped to
 * the tenant given at construction and wrapped in Calls.run with an operation label.
 */
package co.alvovio.ankasecure.keymanagement;

import co.alvovio.keymanagement.client.keymanagement.api.CryptographicIdentityLifecycleMaterialVersionsApi;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.model.MaterialRevokeRequest;
import co.alvovio.keymanagement.client.keymanagement.model.MaterialVersionResponse;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Reads and revokes material versions of a stable key.
 */
public final class MaterialOperations {

    private final CryptographicIdentityLifecycleMaterialVersionsApi materials;
    private final UUID tenantId;

    /**
     * Package-private. Only the tenant ID is null-checked here, and the client is handed straight
     * to the generated API.
     */
    MaterialOperations(ApiClient client, UUID tenantId) {
        this.materials = new CryptographicIdentityLifecycleMaterialVersionsApi(client);
        this.tenantId = Objects.requireNonNull(tenantId, "tenantId");
    }

    /**
     * Lists the material versions of a stable key.
     */
    public List<MaterialVersionResponse> list(String stableKid) {
        Objects.requireNonNull(stableKid, "stableKid");
        return Calls.run("Material version listing", () -> materials.listKeyMaterialVersions(tenantId, stableKid));
    }

    /**
     * Reads one material version of a stable key.
     */
    public MaterialVersionResponse get(String stableKid, int version) {
        Objects.requireNonNull(stableKid, "stableKid");
        // The version number is not range-checked here; the server decides whether it exists.
        return Calls.run("Material version read", () -> materials.getKeyMaterialVersion(tenantId, stableKid, version));
    }

    /**
     * Revokes one material version.
     */
    public MaterialVersionResponse revoke(String stableKid, int version, MaterialRevokeRequest request) {
        Objects.requireNonNull(stableKid, "stableKid");
        Objects.requireNonNull(request, "request");
        // The revoked version's response is returned, unlike the void state changes in
        // KeyOperations.
        return Calls.run("Material version revocation",
                () -> materials.revokeKeyMaterialVersion(tenantId, stableKid, version, request));
    }
}
