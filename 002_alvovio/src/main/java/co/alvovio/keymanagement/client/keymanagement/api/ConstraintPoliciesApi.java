package co.alvovio.keymanagement.client.keymanagement.api;

import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;
import co.alvovio.keymanagement.client.keymanagement.model.ConstraintPolicyResponse;
import co.alvovio.keymanagement.client.keymanagement.model.ConstraintPolicyVersionComparison;
import co.alvovio.keymanagement.client.keymanagement.model.ConstraintPolicyVersionResponse;
import co.alvovio.keymanagement.client.keymanagement.model.CreateConstraintPolicyRequest;
import co.alvovio.keymanagement.client.keymanagement.model.PageConstraintPolicyResponse;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

/** The tenant's constraint policies and their versions. */
public class ConstraintPoliciesApi {
  private final ApiClient localVarApiClient;

  public ConstraintPoliciesApi(ApiClient apiClient) {
    this.localVarApiClient = apiClient;
  }

  /**
   * Lists the tenant's constraint policies, one page at a time.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public PageConstraintPolicyResponse listConstraintPolicies(
      UUID tenantId,
      Integer page,
      Integer size,
      List<String> sort) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/constraint-policies",
        null,
        null,
        "page", page,
        "size", size,
        "sort", sort);
    return localVarApiClient.<PageConstraintPolicyResponse>execute(localVarCall, PageConstraintPolicyResponse.class).getData();
  }

  /**
   * Creates a constraint policy.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ConstraintPolicyResponse createConstraintPolicy(
      UUID tenantId,
      CreateConstraintPolicyRequest createConstraintPolicyRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/constraint-policies",
        createConstraintPolicyRequest,
        null);
    return localVarApiClient.<ConstraintPolicyResponse>execute(localVarCall, ConstraintPolicyResponse.class).getData();
  }

  /**
   * Reads one constraint policy.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ConstraintPolicyResponse getConstraintPolicy(UUID tenantId, UUID policyId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/constraint-policies/" + policyId,
        null,
        null);
    return localVarApiClient.<ConstraintPolicyResponse>execute(localVarCall, ConstraintPolicyResponse.class).getData();
  }

  /**
   * Replaces a constraint policy, making a new version.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ConstraintPolicyResponse updateConstraintPolicy(
      UUID tenantId,
      UUID policyId,
      CreateConstraintPolicyRequest createConstraintPolicyRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "PUT",
        "/api/v3/admin/tenants/" + tenantId + "/constraint-policies/" + policyId,
        createConstraintPolicyRequest,
        null);
    return localVarApiClient.<ConstraintPolicyResponse>execute(localVarCall, ConstraintPolicyResponse.class).getData();
  }

  /**
   * Deletes a constraint policy.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public void deleteConstraintPolicy(UUID tenantId, UUID policyId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "DELETE",
        "/api/v3/admin/tenants/" + tenantId + "/constraint-policies/" + policyId,
        null,
        null);
    localVarApiClient.execute(localVarCall);
  }

  /**
   * Lists a constraint policy's versions.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public List<ConstraintPolicyVersionResponse> listConstraintPolicyVersions(
      UUID tenantId,
      UUID policyId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/constraint-policies/" + policyId + "/versions",
        null,
        null);
    Type localVarReturnType = new TypeToken<List<ConstraintPolicyVersionResponse>>() {}.getType();
    return localVarApiClient.<List<ConstraintPolicyVersionResponse>>execute(localVarCall, localVarReturnType).getData();
  }

  /**
   * Reads one version of a constraint policy.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ConstraintPolicyVersionResponse getConstraintPolicyVersion(
      UUID tenantId,
      UUID policyId,
      int version) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/constraint-policies/" + policyId + "/versions/" + version,
        null,
        null);
    return localVarApiClient.<ConstraintPolicyVersionResponse>execute(localVarCall, ConstraintPolicyVersionResponse.class).getData();
  }

  /**
   * Compares two constraint policy versions.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public ConstraintPolicyVersionComparison compareConstraintPolicyVersions(
      UUID tenantId,
      UUID baseVersionId,
      UUID targetVersionId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/constraint-policy-versions/compare",
        null,
        null,
        "baseVersionId", baseVersionId,
        "targetVersionId", targetVersionId);
    return localVarApiClient.<ConstraintPolicyVersionComparison>execute(localVarCall, ConstraintPolicyVersionComparison.class).getData();
  }
}
