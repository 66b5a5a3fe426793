package co.alvovio.keymanagement.client.keymanagement.api;

import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;
import co.alvovio.keymanagement.client.keymanagement.model.ActivateRequest;
import co.alvovio.keymanagement.client.keymanagement.model.CapabilityGrantResponse;
import co.alvovio.keymanagement.client.keymanagement.model.CloneRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ExchangeActivationPreviewResponse;
import co.alvovio.keymanagement.client.keymanagement.model.ExchangeCreateRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ExchangeDetailResponse;
import co.alvovio.keymanagement.client.keymanagement.model.ExchangeGrantRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ExchangeUpdateRequest;
import co.alvovio.keymanagement.client.keymanagement.model.PageExchangeListItemResponse;
import co.alvovio.keymanagement.client.keymanagement.model.ResumeExchangeRequest;
import co.alvovio.keymanagement.client.keymanagement.model.RevokeExchangeGrantRequest;
import co.alvovio.keymanagement.client.keymanagement.model.RevokeExchangeRequest;
import co.alvovio.keymanagement.client.keymanagement.model.SuspendExchangeRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ValidationResultResponse;

import java.util.UUID;

/** Cryptographic exchanges of the token's tenant, and their grants. */
public class CryptographicExchangesApi {
  private final ApiClient localVarApiClient;

  public CryptographicExchangesApi(ApiClient apiClient) {
    this.localVarApiClient = apiClient;
  }

  /**
   * Lists exchanges matching every filter given, one page at a time.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public PageExchangeListItemResponse listExchanges(
      String status,
      String counterparty,
      UUID applicationId,
      String relationship,
      UUID exchangeContextId,
      UUID ownerPrincipalId,
      String nameSearch,
      Integer page,
      Integer size,
      String sortBy,
      String sortDirection) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/exchanges",
        null,
        null,
        "status", status,
        "counterparty", counterparty,
        "applicationId", applicationId,
        "relationship", relationship,
        "exchangeContextId", exchangeContextId,
        "ownerPrincipalId", ownerPrincipalId,
        "nameSearch", nameSearch,
        "page", page,
        "size", size,
        "sortBy", sortBy,
        "sortDirection", sortDirection);
    return localVarApiClient.<PageExchangeListItemResponse>execute(localVarCall, PageExchangeListItemResponse.class).getData();
  }

  /**
   * Creates an exchange as a draft.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ExchangeDetailResponse createExchange(
      ExchangeCreateRequest exchangeCreateRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/exchanges",
        exchangeCreateRequest,
        null);
    return localVarApiClient.<ExchangeDetailResponse>execute(localVarCall, ExchangeDetailResponse.class).getData();
  }

  /**
   * Reads one exchange.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ExchangeDetailResponse getById(UUID id) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/exchanges/" + id,
        null,
        null);
    return localVarApiClient.<ExchangeDetailResponse>execute(localVarCall, ExchangeDetailResponse.class).getData();
  }

  /**
   * Updates a draft exchange.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ExchangeDetailResponse updateExchange(
      UUID id,
      ExchangeUpdateRequest exchangeUpdateRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "PUT",
        "/api/v3/admin/exchanges/" + id,
        exchangeUpdateRequest,
        null);
    return localVarApiClient.<ExchangeDetailResponse>execute(localVarCall, ExchangeDetailResponse.class).getData();
  }

  /**
   * Discards a draft exchange at the version given.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public void discardDraft(UUID id, int version) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "DELETE",
        "/api/v3/admin/exchanges/" + id,
        null,
        null,
        "version", version);
    localVarApiClient.execute(localVarCall);
  }

  /**
   * Clones an exchange into a new draft.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ExchangeDetailResponse cloneExchange(UUID id, CloneRequest cloneRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/exchanges/" + id + "/clone",
        cloneRequest,
        null);
    return localVarApiClient.<ExchangeDetailResponse>execute(localVarCall, ExchangeDetailResponse.class).getData();
  }

  /**
   * Validates an exchange.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ValidationResultResponse validateExchange(UUID id) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/exchanges/" + id + "/validate",
        null,
        null);
    return localVarApiClient.<ValidationResultResponse>execute(localVarCall, ValidationResultResponse.class).getData();
  }

  /**
   * Previews what activating an exchange would confer.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ExchangeActivationPreviewResponse previewExchangeActivation(UUID id) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/exchanges/" + id + "/activation-preview",
        null,
        null);
    return localVarApiClient.<ExchangeActivationPreviewResponse>execute(localVarCall, ExchangeActivationPreviewResponse.class).getData();
  }

  /**
   * Activates an exchange.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ExchangeDetailResponse activateExchange(
      UUID id,
      ActivateRequest activateRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/exchanges/" + id + "/activate",
        activateRequest,
        null);
    return localVarApiClient.<ExchangeDetailResponse>execute(localVarCall, ExchangeDetailResponse.class).getData();
  }

  /**
   * Suspends an exchange.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ExchangeDetailResponse suspendExchange(
      UUID id,
      SuspendExchangeRequest suspendExchangeRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/exchanges/" + id + "/suspend",
        suspendExchangeRequest,
        null);
    return localVarApiClient.<ExchangeDetailResponse>execute(localVarCall, ExchangeDetailResponse.class).getData();
  }

  /**
   * Resumes a suspended exchange.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ExchangeDetailResponse resumeExchange(
      UUID id,
      ResumeExchangeRequest resumeExchangeRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/exchanges/" + id + "/resume",
        resumeExchangeRequest,
        null);
    return localVarApiClient.<ExchangeDetailResponse>execute(localVarCall, ExchangeDetailResponse.class).getData();
  }

  /**
   * Revokes an exchange.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ExchangeDetailResponse revokeExchange(
      UUID id,
      RevokeExchangeRequest revokeExchangeRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/exchanges/" + id + "/revoke",
        revokeExchangeRequest,
        null);
    return localVarApiClient.<ExchangeDetailResponse>execute(localVarCall, ExchangeDetailResponse.class).getData();
  }

  /**
   * Adds a capability grant to an exchange.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public CapabilityGrantResponse createExchangeGrant(
      UUID id,
      ExchangeGrantRequest exchangeGrantRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/exchanges/" + id + "/grants",
        exchangeGrantRequest,
        null);
    return localVarApiClient.<CapabilityGrantResponse>execute(localVarCall, CapabilityGrantResponse.class).getData();
  }

  /**
   * Revokes a capability grant of an exchange.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public void revokeExchangeGrant(
      UUID id,
      UUID grantId,
      RevokeExchangeGrantRequest revokeExchangeGrantRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/exchanges/" + id + "/grants/" + grantId + "/revoke",
        revokeExchangeGrantRequest,
        null);
    localVarApiClient.execute(localVarCall);
  }
}
