/*
 * Gives one tenant access to key management: listing, reading, creating, patching, importing and
 * exporting keys, the algorithm catalogue, and the suspend, reactivate, revoke and archive steps.
 * The tenant ID is fixed when the object is built and goes first in every server call. Each method
 * checks its arguments for null, then wraps exactly one generated API call in Calls.run with a
 * label naming the operation. Keystore import and analysis are the exception: they go straight to
 * KeystoreUpload, which builds its own multipart request.
 */
package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.query.KeyListQuery;
import co.alvovio.ankasecure.keymanagement.query.SupportedAlgorithmQuery;
import co.alvovio.ankasecure.keymanagement.security.SecretChars;
import co.alvovio.keymanagement.client.keymanagement.api.TenantApplicationsApi;
import co.alvovio.keymanagement.client.keymanagement.api.TenantResourcesAlgorithmsCatalogApi;
import co.alvovio.keymanagement.client.keymanagement.api.TenantResourcesKeyLifecycleApi;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.model.AdminKeyExportResponse;
import co.alvovio.keymanagement.client.keymanagement.model.AdminKeyMergePatchRequest;
import co.alvovio.keymanagement.client.keymanagement.model.AdminKeyResponse;
import co.alvovio.keymanagement.client.keymanagement.model.ArchiveKeyRequest;
import co.alvovio.keymanagement.client.keymanagement.model.KeyExportResponse;
import co.alvovio.keymanagement.client.keymanagement.model.KeyImportRequest;
import co.alvovio.keymanagement.client.keymanagement.model.KeyLifecycleCauseVerdictsResponse;
import co.alvovio.keymanagement.client.keymanagement.model.KeystoreAnalysisResponse;
import co.alvovio.keymanagement.client.keymanagement.model.KeystoreImportResponse;
import co.alvovio.keymanagement.client.keymanagement.model.OrchestrationKeyRequest;
import co.alvovio.keymanagement.client.keymanagement.model.OrchestrationKeyResponse;
import co.alvovio.keymanagement.client.keymanagement.model.PageAdminKeyResponse;
import co.alvovio.keymanagement.client.keymanagement.model.RevokeKeyRequest;
import co.alvovio.keymanagement.client.keymanagement.model.SupportedAlgorithm;
import co.alvovio.keymanagement.client.keymanagement.model.SuspendKeyRequest;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Key Management operations.
 */
public final class KeyOperations {

    private final TenantResourcesKeyLifecycleApi lifecycle;
    private final TenantApplicationsApi creation;
    private final TenantResourcesAlgorithmsCatalogApi catalogue;
    private final KeystoreUpload keystores;
    private final UUID tenantId;

    KeyOperations(ApiClient client, UUID tenantId) {
        this.lifecycle = new TenantResourcesKeyLifecycleApi(client);
        this.creation = new TenantApplicationsApi(client);
        this.catalogue = new TenantResourcesAlgorithmsCatalogApi(client);
        this.keystores = new KeystoreUpload(client);
        this.tenantId = Objects.requireNonNull(tenantId, "tenantId");
    }

    /**
     * Lists keys of the tenant.
     */
    public PageAdminKeyResponse list(KeyListQuery query) {
        Objects.requireNonNull(query, "query");
        // The query's accessors are passed by position, so their order must match the parameter
        // order of listKeys. Swapping two arguments of the same type would compile but filter on
        // the wrong field.
        return Calls.run("Key listing", () -> lifecycle.listKeys(tenantId, query.status(), query.origin(),
                query.restricted(), query.kty(), query.conformance(), query.page(), query.size(), query.sort()));
    }

    /**
     * Reads the metadata of one key.
     */
    public AdminKeyResponse get(String kid) {
        Objects.requireNonNull(kid, "kid");
        return Calls.run("Key read", () -> lifecycle.getKeyMetadata(tenantId, kid));
    }

    /**
     * Creates a key from an orchestration request.
     */
    public OrchestrationKeyResponse create(OrchestrationKeyRequest request) {
        Objects.requireNonNull(request, "request");
        return Calls.run("Key creation", () -> creation.createKey(tenantId, request));
    }

    /**
     * Updates metadata of a key (merge patch).
     */
    public void update(String kid, AdminKeyMergePatchRequest patch) {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(patch, "patch");
        // The merge patch goes to the server as given; this method returns nothing to the caller.
        Calls.run("Key metadata update", () -> lifecycle.patchKeyMetadata(tenantId, kid, patch));
    }

    /**
     * Imports a single-key envelope.
     */
    public KeyExportResponse importKey(KeyImportRequest request) {
        Objects.requireNonNull(request, "request");
        return Calls.run("Key import", () -> lifecycle.importKey(tenantId, request));
    }

    /**
     * Imports the key entries of an external keystore, uploaded over multipart.
     */
    public KeystoreImportResponse importKeystore(Path keystore, String metadata, SecretChars password) {
        // There are no null checks here. KeystoreUpload rejects a null keystore or metadata, and a
        // null password just leaves the password part out of the upload.
        return keystores.importKeystore(tenantId, keystore, metadata, password);
    }

    /**
     * Analyzes an external keystore without importing it.
     */
    public KeystoreAnalysisResponse analyzeKeystore(Path keystore, String metadata, SecretChars password) {
        // Same upload as importKeystore, sent to the analyze endpoint; only the response type
        // differs.
        return keystores.analyzeKeystore(tenantId, keystore, metadata, password);
    }

    /**
     * Exports a key as a single-key envelope.
     */
    public AdminKeyExportResponse export(String kid) {
        Objects.requireNonNull(kid, "kid");
        return Calls.run("Key export", () -> lifecycle.exportKey(tenantId, kid));
    }

    /**
     * Reads the causal verdict chain behind a key's current lifecycle state.
     */
    public KeyLifecycleCauseVerdictsResponse lifecycleCauseVerdicts(String kid) {
        Objects.requireNonNull(kid, "kid");
        return Calls.run("Key lifecycle cause verdicts",
                () -> lifecycle.getKeyLifecycleCauseVerdicts(tenantId, kid));
    }

    /**
     * Lists the supported-algorithm catalogue for the tenant.
     */
    public List<SupportedAlgorithm> supportedAlgorithms(SupportedAlgorithmQuery query) {
        Objects.requireNonNull(query, "query");
        // The query's ten filters are passed by position, in the order listSupportedAlgorithms
        // declares them.
        return Calls.run("Supported algorithm catalogue",
                () -> catalogue.listSupportedAlgorithms(tenantId, query.category(), query.status(),
                        query.minSecurityLevel(), query.maxSecurityLevel(), query.keyOps(), query.standards(),
                        query.kty(), query.alg(), query.compositeMode()));
    }

    /**
     * Suspends a key.
     */
    public void suspend(String kid, SuspendKeyRequest request) {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(request, "request");
        // Suspend, revoke and archive each need a request body, but reactivate needs only the kid.
        // None of the four state changes returns a value.
        Calls.run("Key suspension", () -> {
            lifecycle.suspendKey(tenantId, kid, request);
        });
    }

    /**
     * Reactivates a suspended key.
     */
    public void reactivate(String kid) {
        Objects.requireNonNull(kid, "kid");
        Calls.run("Key reactivation", () -> {
            // No request body is sent, so the caller cannot attach a reason or other detail here.
            lifecycle.reactivateKey(tenantId, kid);
        });
    }

    /**
     * Revokes a key.
     */
    public void revoke(String kid, RevokeKeyRequest request) {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(request, "request");
        Calls.run("Key revocation", () -> {
            lifecycle.revokeKey(tenantId, kid, request);
        });
    }

    /**
     * Archives a key.
     */
    public void archive(String kid, ArchiveKeyRequest request) {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(request, "request");
        Calls.run("Key archival", () -> {
            lifecycle.archiveKey(tenantId, kid, request);
        });
    }
}
