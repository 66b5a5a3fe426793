/*
 * Read-only access to a tenant's registry: paged listings and single reads of applications and
 * actors, the actors tied to one application, and the counterparty-type catalog. Each method
 * null-checks its arguments, then delegates to one generated API wrapper with the tenant id fixed
 * at construction, wrapping the call in Calls.run under a label. Paging and sorting come from the
 * query objects and are forwarded without change.
 */
package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.query.ActorListQuery;
import co.alvovio.ankasecure.keymanagement.query.ApplicationListQuery;
import co.alvovio.keymanagement.client.keymanagement.api.CounterpartyTypeCatalogTenantApi;
import co.alvovio.keymanagement.client.keymanagement.api.CryptographicActorsApi;
import co.alvovio.keymanagement.client.keymanagement.api.TenantApplicationsApi;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.model.ActorResponse;
import co.alvovio.keymanagement.client.keymanagement.model.ApplicationResponse;
import co.alvovio.keymanagement.client.keymanagement.model.CounterpartyTypeResponse;
import co.alvovio.keymanagement.client.keymanagement.model.PageActorResponse;
import co.alvovio.keymanagement.client.keymanagement.model.PageApplicationResponse;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Tenant registry directory — applications, actors, and the counterparty-type catalog (read side).
 */
public final class DirectoryOperations {
    private final TenantApplicationsApi applications;
    private final CryptographicActorsApi actors;
    private final CounterpartyTypeCatalogTenantApi counterpartyTypes;
    private final UUID tenantId;

    /**
     * Only tenantId is null-checked; the client goes straight into all three API wrappers, so they
     * share its configuration.
     */
    DirectoryOperations(ApiClient client, UUID tenantId) {
        this.applications = new TenantApplicationsApi(client);
        this.actors = new CryptographicActorsApi(client);
        this.counterpartyTypes = new CounterpartyTypeCatalogTenantApi(client);
        this.tenantId = Objects.requireNonNull(tenantId, "tenantId");
    }

    public PageApplicationResponse listApplications(ApplicationListQuery query) {
        Objects.requireNonNull(query, "query");
        // Page, size and sort are read from the query and sent untouched, so any defaults or
        // limits come from the query object or the server.
        return Calls.run("Application listing",
                () -> applications.listApplications(tenantId, query.page(), query.size(), query.sort()));
    }

    public ApplicationResponse getApplication(UUID applicationId) {
        Objects.requireNonNull(applicationId, "applicationId");
        return Calls.run("Application read", () -> applications.getApplication(tenantId, applicationId));
    }

    public PageActorResponse listActors(ActorListQuery query) {
        Objects.requireNonNull(query, "query");
        return Calls.run("Actor listing",
                () -> actors.listTenantActors(tenantId, query.page(), query.size(), query.sort()));
    }

    public List<ActorResponse> listApplicationActors(UUID applicationId) {
        Objects.requireNonNull(applicationId, "applicationId");
        // Returns a plain list, not a page, because this endpoint takes no paging parameters.
        return Calls.run("Application actor listing",
                () -> actors.listApplicationActors(tenantId, applicationId));
    }

    public ActorResponse getActor(UUID actorId) {
        Objects.requireNonNull(actorId, "actorId");
        return Calls.run("Actor read", () -> actors.getActor(tenantId, actorId));
    }

    public List<CounterpartyTypeResponse> listCounterpartyTypes() {
        // The only method with no argument to check; the tenant's catalog is requested in full.
        return Calls.run("Counterparty type listing",
                () -> counterpartyTypes.listCounterpartyTypes(tenantId));
    }

    public CounterpartyTypeResponse getCounterpartyType(UUID counterpartyTypeId) {
        Objects.requireNonNull(counterpartyTypeId, "counterpartyTypeId");
        return Calls.run("Counterparty type read",
                () -> counterpartyTypes.getCounterpartyType(tenantId, counterpartyTypeId));
    }
}
