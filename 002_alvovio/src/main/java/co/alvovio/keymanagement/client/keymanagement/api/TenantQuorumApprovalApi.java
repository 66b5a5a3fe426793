package co.alvovio.keymanagement.client.keymanagement.api;

import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;
import co.alvovio.keymanagement.client.keymanagement.model.QuorumRequestPageResponse;
import co.alvovio.keymanagement.client.keymanagement.model.QuorumRequestResponse;

import java.util.UUID;

/** The tenant's quorum requests: changes held for approval. */
public class TenantQuorumApprovalApi {
  private final ApiClient localVarApiClient;

  public TenantQuorumApprovalApi(ApiClient apiClient) {
    this.localVarApiClient = apiClient;
  }

  /**
   * Lists the tenant's quorum requests, one page at a time.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public QuorumRequestPageResponse listTenantQuorumRequests(
      UUID tenantId,
      String status,
      String operation,
      String target,
      Integer page,
      Integer size) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/quorum-requests",
        null,
        null,
        "status", status,
        "operation", operation,
        "target", target,
        "page", page,
        "size", size);
    return localVarApiClient.<QuorumRequestPageResponse>execute(localVarCall, QuorumRequestPageResponse.class).getData();
  }

  /**
   * Reads one quorum request.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public QuorumRequestResponse getTenantQuorumRequest(UUID tenantId, UUID requestId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/quorum-requests/" + requestId,
        null,
        null);
    return localVarApiClient.<QuorumRequestResponse>execute(localVarCall, QuorumRequestResponse.class).getData();
  }

  /**
   * Cancels a pending quorum request.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public QuorumRequestResponse cancelTenantQuorumRequest(UUID tenantId, UUID requestId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/quorum-requests/" + requestId + "/cancel",
        null,
        null);
    return localVarApiClient.<QuorumRequestResponse>execute(localVarCall, QuorumRequestResponse.class).getData();
  }
}
