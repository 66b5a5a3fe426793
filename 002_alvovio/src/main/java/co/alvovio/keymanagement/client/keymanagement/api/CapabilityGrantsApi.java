package co.alvovio.keymanagement.client.keymanagement.api;

import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;
import co.alvovio.keymanagement.client.keymanagement.model.CapabilityGrantEffectiveRestrictions;
import co.alvovio.keymanagement.client.keymanagement.model.CapabilityGrantPolicyAssignment;
import co.alvovio.keymanagement.client.keymanagement.model.CapabilityGrantResponse;
import co.alvovio.keymanagement.client.keymanagement.model.ConferralPlanResponse;
import co.alvovio.keymanagement.client.keymanagement.model.CreateCapabilityGrantRequest;
import co.alvovio.keymanagement.client.keymanagement.model.PageCapabilityGrantResponse;
import co.alvovio.keymanagement.client.keymanagement.model.ReplaceCapabilityGrantPolicyVersionRequest;
import co.alvovio.keymanagement.client.keymanagement.model.RevokeCapabilityGrantRequest;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

/** The tenant's capability grants. */
public class CapabilityGrantsApi {
  private final ApiClient localVarApiClient;

  public CapabilityGrantsApi(ApiClient apiClient) {
    this.localVarApiClient = apiClient;
  }

  /**
   * Lists the tenant's capability grants matching every filter given, one page at a time.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public PageCapabilityGrantResponse listCapabilityGrants(
      UUID tenantId,
      UUID actorId,
      String assetKid,
      UUID exchangeContextId,
      UUID constraintPolicyId,
      Integer page,
      Integer size,
      List<String> sort) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/capability-grants",
        null,
        null,
        "actorId", actorId,
        "assetKid", assetKid,
        "exchangeContextId", exchangeContextId,
        "constraintPolicyId", constraintPolicyId,
        "page", page,
        "size", size,
        "sort", sort);
    return localVarApiClient.<PageCapabilityGrantResponse>execute(localVarCall, PageCapabilityGrantResponse.class).getData();
  }

  /**
   * Creates a capability grant.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public CapabilityGrantResponse createCapabilityGrant(
      UUID tenantId,
      CreateCapabilityGrantRequest createCapabilityGrantRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/capability-grants",
        createCapabilityGrantRequest,
        null);
    return localVarApiClient.<CapabilityGrantResponse>execute(localVarCall, CapabilityGrantResponse.class).getData();
  }

  /**
   * Previews what a capability grant would confer, without creating it.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ConferralPlanResponse previewCapabilityGrant(
      UUID tenantId,
      CreateCapabilityGrantRequest createCapabilityGrantRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/capability-grants/preview",
        createCapabilityGrantRequest,
        null);
    return localVarApiClient.<ConferralPlanResponse>execute(localVarCall, ConferralPlanResponse.class).getData();
  }

  /**
   * Reads one capability grant.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public CapabilityGrantResponse getCapabilityGrant(UUID tenantId, UUID grantId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/capability-grants/" + grantId,
        null,
        null);
    return localVarApiClient.<CapabilityGrantResponse>execute(localVarCall, CapabilityGrantResponse.class).getData();
  }

  /**
   * Revokes a capability grant.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public void revokeCapabilityGrant(
      UUID tenantId,
      UUID grantId,
      RevokeCapabilityGrantRequest revokeCapabilityGrantRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/capability-grants/" + grantId + "/revoke",
        revokeCapabilityGrantRequest,
        null);
    localVarApiClient.execute(localVarCall);
  }

  /**
   * Pins a capability grant to another constraint policy version.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public CapabilityGrantPolicyAssignment replaceCapabilityGrantPolicyVersion(
      UUID tenantId,
      UUID grantId,
      ReplaceCapabilityGrantPolicyVersionRequest replaceCapabilityGrantPolicyVersionRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "PUT",
        "/api/v3/admin/tenants/" + tenantId + "/capability-grants/" + grantId + "/policy-version",
        replaceCapabilityGrantPolicyVersionRequest,
        null);
    return localVarApiClient.<CapabilityGrantPolicyAssignment>execute(localVarCall, CapabilityGrantPolicyAssignment.class).getData();
  }

  /**
   * Lists the constraint policy versions a capability grant has been pinned to.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public List<CapabilityGrantPolicyAssignment> listCapabilityGrantPolicyAssignments(
      UUID tenantId,
      UUID grantId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/capability-grants/" + grantId + "/policy-assignments",
        null,
        null);
    Type localVarReturnType = new TypeToken<List<CapabilityGrantPolicyAssignment>>() {}.getType();
    return localVarApiClient.<List<CapabilityGrantPolicyAssignment>>execute(localVarCall, localVarReturnType).getData();
  }

  /**
   * Reads the restrictions in force on a capability grant at an instant (now when none is given).
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public CapabilityGrantEffectiveRestrictions getCapabilityGrantEffectiveRestrictions(
      UUID tenantId,
      UUID grantId,
      OffsetDateTime at) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/capability-grants/" + grantId + "/effective-restrictions",
        null,
        null,
        "at", at);
    return localVarApiClient.<CapabilityGrantEffectiveRestrictions>execute(localVarCall, CapabilityGrantEffectiveRestrictions.class).getData();
  }
}
