package co.alvovio.keymanagement.client.keymanagement.api;

import co.alvovio.keymanagement.client.keymanagement.invoker.ApiCallback;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;
import co.alvovio.keymanagement.client.keymanagement.model.MaterialMarkForDestructionRequest;
import co.alvovio.keymanagement.client.keymanagement.model.MaterialRevokeRequest;
import co.alvovio.keymanagement.client.keymanagement.model.MaterialVersionResponse;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

/** The material versions of a key. */
public class CryptographicIdentityLifecycleMaterialVersionsApi {
  private final ApiClient localVarApiClient;

  public CryptographicIdentityLifecycleMaterialVersionsApi(ApiClient apiClient) {
    this.localVarApiClient = apiClient;
  }

  /**
   * Lists a key's material versions.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public List<MaterialVersionResponse> listKeyMaterialVersions(
      UUID tenantId,
      String stableKid) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(stableKid) + "/material-versions",
        null,
        null);
    Type localVarReturnType = new TypeToken<List<MaterialVersionResponse>>() {}.getType();
    return localVarApiClient.<List<MaterialVersionResponse>>execute(localVarCall, localVarReturnType).getData();
  }

  /**
   * Reads one material version.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public MaterialVersionResponse getKeyMaterialVersion(
      UUID tenantId,
      String stableKid,
      int version) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(stableKid) + "/material-versions/" + version,
        null,
        null);
    return localVarApiClient.<MaterialVersionResponse>execute(localVarCall, MaterialVersionResponse.class).getData();
  }

  /**
   * Revokes one material version.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public MaterialVersionResponse revokeKeyMaterialVersion(
      UUID tenantId,
      String stableKid,
      int version,
      MaterialRevokeRequest materialRevokeRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(stableKid) + "/material-versions/" + version + "/revoke",
        materialRevokeRequest,
        null);
    return localVarApiClient.<MaterialVersionResponse>execute(localVarCall, MaterialVersionResponse.class).getData();
  }

  /**
   * Builds the call that requests the destruction of one material version (held for quorum approval).
   *
   * @param _callback not used: the caller runs the call
   * @return the call, not yet run
   */
  public okhttp3.Call markKeyMaterialVersionForDestructionCall(
      UUID tenantId,
      String stableKid,
      int version,
      MaterialMarkForDestructionRequest materialMarkForDestructionRequest,
      ApiCallback<Void> _callback) {
    return localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(stableKid) + "/material-versions/" + version + "/mark-for-destruction",
        materialMarkForDestructionRequest,
        null);
  }

  /**
   * Cancels the scheduled destruction of one material version.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public MaterialVersionResponse cancelKeyMaterialVersionDestruction(
      UUID tenantId,
      String stableKid,
      int version) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(stableKid) + "/material-versions/" + version + "/cancel-destruction",
        null,
        null);
    return localVarApiClient.<MaterialVersionResponse>execute(localVarCall, MaterialVersionResponse.class).getData();
  }
}
