package co.alvovio.keymanagement.client.keymanagement.api;

import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;
import co.alvovio.keymanagement.client.keymanagement.model.CreateInternalCryptoUseCaseRequest;
import co.alvovio.keymanagement.client.keymanagement.model.InternalCryptoUseCaseResponse;
import co.alvovio.keymanagement.client.keymanagement.model.PageInternalCryptoUseCaseResponse;
import co.alvovio.keymanagement.client.keymanagement.model.RevokeInternalCryptoUseCaseRequest;
import co.alvovio.keymanagement.client.keymanagement.model.SuspendInternalCryptoUseCaseRequest;

import java.util.List;
import java.util.UUID;

/** The tenant's internal crypto use cases. */
public class InternalCryptoUseCasesApi {
  private final ApiClient localVarApiClient;

  public InternalCryptoUseCasesApi(ApiClient apiClient) {
    this.localVarApiClient = apiClient;
  }

  /**
   * Lists the tenant's internal crypto use cases, one page at a time.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public PageInternalCryptoUseCaseResponse listInternalCryptoUseCases(
      UUID tenantId,
      String status,
      Integer page,
      Integer size,
      List<String> sort) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/internal-crypto-use-cases",
        null,
        null,
        "status", status,
        "page", page,
        "size", size,
        "sort", sort);
    return localVarApiClient.<PageInternalCryptoUseCaseResponse>execute(localVarCall, PageInternalCryptoUseCaseResponse.class).getData();
  }

  /**
   * Provisions a use case; the answer carries its client secret, once.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public InternalCryptoUseCaseResponse createInternalCryptoUseCase(
      UUID tenantId,
      CreateInternalCryptoUseCaseRequest createInternalCryptoUseCaseRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/internal-crypto-use-cases",
        createInternalCryptoUseCaseRequest,
        null);
    return localVarApiClient.<InternalCryptoUseCaseResponse>execute(localVarCall, InternalCryptoUseCaseResponse.class).getData();
  }

  /**
   * Reads one use case (no secret).
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public InternalCryptoUseCaseResponse getInternalCryptoUseCase(
      UUID tenantId,
      UUID useCaseId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/internal-crypto-use-cases/" + useCaseId,
        null,
        null);
    return localVarApiClient.<InternalCryptoUseCaseResponse>execute(localVarCall, InternalCryptoUseCaseResponse.class).getData();
  }

  /**
   * Revokes a use case.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public void revokeInternalCryptoUseCase(
      UUID tenantId,
      UUID useCaseId,
      RevokeInternalCryptoUseCaseRequest revokeInternalCryptoUseCaseRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/internal-crypto-use-cases/" + useCaseId + "/revoke",
        revokeInternalCryptoUseCaseRequest,
        null);
    localVarApiClient.execute(localVarCall);
  }

  /**
   * Renews a use case.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public InternalCryptoUseCaseResponse renewInternalCryptoUseCase(
      UUID tenantId,
      UUID useCaseId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/internal-crypto-use-cases/" + useCaseId + "/renew",
        null,
        null);
    return localVarApiClient.<InternalCryptoUseCaseResponse>execute(localVarCall, InternalCryptoUseCaseResponse.class).getData();
  }

  /**
   * Suspends a use case.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public InternalCryptoUseCaseResponse suspendInternalCryptoUseCase(
      UUID tenantId,
      UUID useCaseId,
      SuspendInternalCryptoUseCaseRequest suspendInternalCryptoUseCaseRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/internal-crypto-use-cases/" + useCaseId + "/suspend",
        suspendInternalCryptoUseCaseRequest,
        null);
    return localVarApiClient.<InternalCryptoUseCaseResponse>execute(localVarCall, InternalCryptoUseCaseResponse.class).getData();
  }

  /**
   * Resumes a suspended use case.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public InternalCryptoUseCaseResponse resumeInternalCryptoUseCase(
      UUID tenantId,
      UUID useCaseId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/internal-crypto-use-cases/" + useCaseId + "/resume",
        null,
        null);
    return localVarApiClient.<InternalCryptoUseCaseResponse>execute(localVarCall, InternalCryptoUseCaseResponse.class).getData();
  }
}
