package co.alvovio.keymanagement.client.keymanagement.api;

import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;
import co.alvovio.keymanagement.client.keymanagement.model.ApplicationResponse;
import co.alvovio.keymanagement.client.keymanagement.model.OrchestrationKeyRequest;
import co.alvovio.keymanagement.client.keymanagement.model.OrchestrationKeyResponse;
import co.alvovio.keymanagement.client.keymanagement.model.PageApplicationResponse;

import java.util.List;
import java.util.UUID;

/** The tenant's applications, and key creation. */
public class TenantApplicationsApi {
  private final ApiClient localVarApiClient;

  public TenantApplicationsApi(ApiClient apiClient) {
    this.localVarApiClient = apiClient;
  }

  /**
   * Creates a key from an orchestration request.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public OrchestrationKeyResponse createKey(
      UUID tenantId,
      OrchestrationKeyRequest orchestrationKeyRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/keys",
        orchestrationKeyRequest,
        null);
    return localVarApiClient.<OrchestrationKeyResponse>execute(localVarCall, OrchestrationKeyResponse.class).getData();
  }

  /**
   * Lists the tenant's applications, one page at a time.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public PageApplicationResponse listApplications(
      UUID tenantId,
      Integer page,
      Integer size,
      List<String> sort) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/applications",
        null,
        null,
        "page", page,
        "size", size,
        "sort", sort);
    return localVarApiClient.<PageApplicationResponse>execute(localVarCall, PageApplicationResponse.class).getData();
  }

  /**
   * Reads one application.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ApplicationResponse getApplication(UUID tenantId, UUID applicationId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/applications/" + applicationId,
        null,
        null);
    return localVarApiClient.<ApplicationResponse>execute(localVarCall, ApplicationResponse.class).getData();
  }
}
