package co.alvovio.keymanagement.client.keymanagement.api;

import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;
import co.alvovio.keymanagement.client.keymanagement.model.CloseExchangeContextRequest;
import co.alvovio.keymanagement.client.keymanagement.model.CreateExchangeContextRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ExchangeContextResponse;
import co.alvovio.keymanagement.client.keymanagement.model.PageExchangeContextResponse;
import co.alvovio.keymanagement.client.keymanagement.model.SuspendExchangeContextRequest;
import co.alvovio.keymanagement.client.keymanagement.model.UpdateExchangeContextRequest;

import java.util.List;
import java.util.UUID;

/** The tenant's exchange contexts. */
public class ExchangeContextsApi {
  private final ApiClient localVarApiClient;

  public ExchangeContextsApi(ApiClient apiClient) {
    this.localVarApiClient = apiClient;
  }

  /**
   * Lists the tenant's exchange contexts, one page at a time.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public PageExchangeContextResponse listTenantExchangeContexts(
      UUID tenantId,
      Integer page,
      Integer size,
      List<String> sort) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/exchange-contexts",
        null,
        null,
        "page", page,
        "size", size,
        "sort", sort);
    return localVarApiClient.<PageExchangeContextResponse>execute(localVarCall, PageExchangeContextResponse.class).getData();
  }

  /**
   * Reads one exchange context.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ExchangeContextResponse getExchangeContext(UUID tenantId, UUID contextId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/exchange-contexts/" + contextId,
        null,
        null);
    return localVarApiClient.<ExchangeContextResponse>execute(localVarCall, ExchangeContextResponse.class).getData();
  }

  /**
   * Creates an exchange context.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ExchangeContextResponse createExchangeContext(
      UUID tenantId,
      CreateExchangeContextRequest createExchangeContextRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/exchange-contexts",
        createExchangeContextRequest,
        null);
    return localVarApiClient.<ExchangeContextResponse>execute(localVarCall, ExchangeContextResponse.class).getData();
  }

  /**
   * Updates an exchange context.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ExchangeContextResponse updateExchangeContext(
      UUID tenantId,
      UUID contextId,
      UpdateExchangeContextRequest updateExchangeContextRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "PUT",
        "/api/v3/admin/tenants/" + tenantId + "/exchange-contexts/" + contextId,
        updateExchangeContextRequest,
        null);
    return localVarApiClient.<ExchangeContextResponse>execute(localVarCall, ExchangeContextResponse.class).getData();
  }

  /**
   * Deletes an exchange context.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public void deleteExchangeContext(UUID tenantId, UUID contextId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "DELETE",
        "/api/v3/admin/tenants/" + tenantId + "/exchange-contexts/" + contextId,
        null,
        null);
    localVarApiClient.execute(localVarCall);
  }

  /**
   * Suspends an exchange context.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ExchangeContextResponse suspendExchangeContext(
      UUID tenantId,
      UUID contextId,
      SuspendExchangeContextRequest suspendExchangeContextRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/exchange-contexts/" + contextId + "/suspend",
        suspendExchangeContextRequest,
        null);
    return localVarApiClient.<ExchangeContextResponse>execute(localVarCall, ExchangeContextResponse.class).getData();
  }

  /**
   * Resumes a suspended exchange context.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ExchangeContextResponse resumeExchangeContext(UUID tenantId, UUID contextId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/exchange-contexts/" + contextId + "/resume",
        null,
        null);
    return localVarApiClient.<ExchangeContextResponse>execute(localVarCall, ExchangeContextResponse.class).getData();
  }

  /**
   * Closes an exchange context.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ExchangeContextResponse closeExchangeContext(
      UUID tenantId,
      UUID contextId,
      CloseExchangeContextRequest closeExchangeContextRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/exchange-contexts/" + contextId + "/close",
        closeExchangeContextRequest,
        null);
    return localVarApiClient.<ExchangeContextResponse>execute(localVarCall, ExchangeContextResponse.class).getData();
  }
}
