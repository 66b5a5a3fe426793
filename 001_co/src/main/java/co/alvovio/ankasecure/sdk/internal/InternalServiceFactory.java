/*
 * Builds the SDK's five internal services eagerly from one OpenAPI client, which all of them
 * share, and hands out those same instances through accessors. The overwrite policy reaches the
 * crypto, signature, migration and combined-operations services but not key management, which gets
 * only the client. Since every field is set from a constructor call, a built factory is fully
 * wired and no accessor returns null.
 */
package co.alvovio.ankasecure.sdk.internal;

import co.alvovio.ankasecure.sdk.internal.service.CombinedOperationsService;
import co.alvovio.ankasecure.sdk.internal.service.CryptoService;
import co.alvovio.ankasecure.sdk.internal.service.KeyManagementService;
import co.alvovio.ankasecure.sdk.internal.service.MigrationService;
import co.alvovio.ankasecure.sdk.internal.service.SignatureService;
import co.alvovio.ankasecure.sdk.internal.service.impl.CombinedOperationsServiceImpl;
import co.alvovio.ankasecure.sdk.internal.service.impl.CryptoServiceImpl;
import co.alvovio.ankasecure.sdk.internal.service.impl.KeyManagementServiceImpl;
import co.alvovio.ankasecure.sdk.internal.service.impl.MigrationServiceImpl;
import co.alvovio.ankasecure.sdk.internal.service.impl.SignatureServiceImpl;
import co.alvovio.ankasecure.sdk.model.OverwritePolicy;

import unnamed.AnkaSecureOpenApiClient;

public final class InternalServiceFactory {

    private final CryptoService cryptoService;
    private final KeyManagementService keyManagementService;
    private final SignatureService signatureService;
    private final MigrationService migrationService;
    private final CombinedOperationsService combinedOperationsService;

    /**
     * Defaults to OverwritePolicy.FAIL_IF_EXISTS; use the two-argument constructor to give every
     * policy-aware service another policy.
     */
    public InternalServiceFactory(final AnkaSecureOpenApiClient apiClient) {
        this(apiClient, OverwritePolicy.FAIL_IF_EXISTS);
    }

    public InternalServiceFactory(final AnkaSecureOpenApiClient apiClient, final OverwritePolicy overwritePolicy) {
        this.cryptoService = new CryptoServiceImpl(apiClient, overwritePolicy);
        this.keyManagementService = new KeyManagementServiceImpl(apiClient);
        this.signatureService = new SignatureServiceImpl(apiClient, overwritePolicy);
        this.migrationService = new MigrationServiceImpl(apiClient, overwritePolicy);
        this.combinedOperationsService = new CombinedOperationsServiceImpl(apiClient, overwritePolicy);
    }

    /**
     * Each accessor returns the same instance on every call, so all callers of this factory share
     * one service object.
     */
    public CryptoService crypto() { return cryptoService; }

    public KeyManagementService keys() { return keyManagementService; }

    public SignatureService sig() { return signatureService; }

    public MigrationService migration() { return migrationService; }

    public CombinedOperationsService combinedOperations() { return combinedOperationsService; }
}
