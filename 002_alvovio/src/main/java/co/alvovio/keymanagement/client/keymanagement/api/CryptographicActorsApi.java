package co.alvovio.keymanagement.client.keymanagement.api;

import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;
import co.alvovio.keymanagement.client.keymanagement.model.ActorResponse;
import co.alvovio.keymanagement.client.keymanagement.model.PageActorResponse;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

/** The tenant's cryptographic actors. */
public class CryptographicActorsApi {
  private final ApiClient localVarApiClient;

  public CryptographicActorsApi(ApiClient apiClient) {
    this.localVarApiClient = apiClient;
  }

  /**
   * Lists the tenant's actors, one page at a time.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public PageActorResponse listTenantActors(
      UUID tenantId,
      Integer page,
      Integer size,
      List<String> sort) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/actors",
        null,
        null,
        "page", page,
        "size", size,
        "sort", sort);
    return localVarApiClient.<PageActorResponse>execute(localVarCall, PageActorResponse.class).getData();
  }

  /**
   * Lists the actors of one application.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public List<ActorResponse> listApplicationActors(UUID tenantId, UUID applicationId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/applications/" + applicationId + "/actors",
        null,
        null);
    Type localVarReturnType = new TypeToken<List<ActorResponse>>() {}.getType();
    return localVarApiClient.<List<ActorResponse>>execute(localVarCall, localVarReturnType).getData();
  }

  /**
   * Reads one actor.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ActorResponse getActor(UUID tenantId, UUID actorId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/actors/" + actorId,
        null,
        null);
    return localVarApiClient.<ActorResponse>execute(localVarCall, ActorResponse.class).getData();
  }
}
