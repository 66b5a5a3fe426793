package co.alvovio.keymanagement.client.keymanagement.api;

import co.alvovio.keymanagement.client.keymanagement.invoker.ApiCallback;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;
import co.alvovio.keymanagement.client.keymanagement.model.AdminKeyExportResponse;
import co.alvovio.keymanagement.client.keymanagement.model.AdminKeyMergePatchRequest;
import co.alvovio.keymanagement.client.keymanagement.model.AdminKeyResponse;
import co.alvovio.keymanagement.client.keymanagement.model.ArchiveKeyRequest;
import co.alvovio.keymanagement.client.keymanagement.model.KeyDestructionOrderView;
import co.alvovio.keymanagement.client.keymanagement.model.KeyExportResponse;
import co.alvovio.keymanagement.client.keymanagement.model.KeyImportRequest;
import co.alvovio.keymanagement.client.keymanagement.model.KeyLifecycleCauseVerdictsResponse;
import co.alvovio.keymanagement.client.keymanagement.model.KeySummaryResponse;
import co.alvovio.keymanagement.client.keymanagement.model.MarkForDestructionRequest;
import co.alvovio.keymanagement.client.keymanagement.model.PageAdminKeyResponse;
import co.alvovio.keymanagement.client.keymanagement.model.RevokeKeyRequest;
import co.alvovio.keymanagement.client.keymanagement.model.RotationAdmissibilityResponse;
import co.alvovio.keymanagement.client.keymanagement.model.RotationRequest;
import co.alvovio.keymanagement.client.keymanagement.model.SuspendKeyRequest;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Key lifecycle of the tenant's keys: list, read, update, import, export, lifecycle transitions, rotation and destruction. */
public class TenantResourcesKeyLifecycleApi {
  private final ApiClient localVarApiClient;

  public TenantResourcesKeyLifecycleApi(ApiClient apiClient) {
    this.localVarApiClient = apiClient;
  }

  /**
   * Lists the tenant's keys, one page at a time.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public PageAdminKeyResponse listKeys(
      UUID tenantId,
      String status,
      String origin,
      Boolean restricted,
      String kty,
      String conformance,
      Integer page,
      Integer size,
      List<String> sort) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/keys",
        null,
        null,
        "status", status,
        "origin", origin,
        "restricted", restricted,
        "kty", kty,
        "conformance", conformance,
        "page", page,
        "size", size,
        "sort", sort);
    return localVarApiClient.<PageAdminKeyResponse>execute(localVarCall, PageAdminKeyResponse.class).getData();
  }

  /**
   * Reads the metadata of one key.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public AdminKeyResponse getKeyMetadata(UUID tenantId, String kid) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid),
        null,
        null);
    return localVarApiClient.<AdminKeyResponse>execute(localVarCall, AdminKeyResponse.class).getData();
  }

  /**
   * Updates a key's metadata with a JSON merge patch.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public void patchKeyMetadata(
      UUID tenantId,
      String kid,
      AdminKeyMergePatchRequest adminKeyMergePatchRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "PATCH",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid),
        adminKeyMergePatchRequest,
        Map.of("Content-Type", "application/merge-patch+json; charset=utf-8"));
    localVarApiClient.execute(localVarCall);
  }

  /**
   * Imports a single-key envelope.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public KeyExportResponse importKey(UUID tenantId, KeyImportRequest keyImportRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/keys/import",
        keyImportRequest,
        null);
    return localVarApiClient.<KeyExportResponse>execute(localVarCall, KeyExportResponse.class).getData();
  }

  /**
   * Exports a key as a single-key envelope.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public AdminKeyExportResponse exportKey(UUID tenantId, String kid) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid) + "/export",
        null,
        null);
    return localVarApiClient.<AdminKeyExportResponse>execute(localVarCall, AdminKeyExportResponse.class).getData();
  }

  /**
   * Reads the verdicts behind a key's current lifecycle state.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public KeyLifecycleCauseVerdictsResponse getKeyLifecycleCauseVerdicts(
      UUID tenantId,
      String kid) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid) + "/lifecycle-cause-verdicts",
        null,
        null);
    return localVarApiClient.<KeyLifecycleCauseVerdictsResponse>execute(localVarCall, KeyLifecycleCauseVerdictsResponse.class).getData();
  }

  /**
   * Suspends a key.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public void suspendKey(UUID tenantId, String kid, SuspendKeyRequest suspendKeyRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid) + "/suspend",
        suspendKeyRequest,
        null);
    localVarApiClient.execute(localVarCall);
  }

  /**
   * Reactivates a suspended key.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public void reactivateKey(UUID tenantId, String kid) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid) + "/reactivate",
        null,
        null);
    localVarApiClient.execute(localVarCall);
  }

  /**
   * Revokes a key.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public void revokeKey(UUID tenantId, String kid, RevokeKeyRequest revokeKeyRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid) + "/revoke",
        revokeKeyRequest,
        null);
    localVarApiClient.execute(localVarCall);
  }

  /**
   * Archives a key.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public void archiveKey(UUID tenantId, String kid, ArchiveKeyRequest archiveKeyRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid) + "/archive",
        archiveKeyRequest,
        null);
    localVarApiClient.execute(localVarCall);
  }

  /**
   * Rotates a key; a repeated idempotency key names the same rotation.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public KeySummaryResponse rotateKey(
      UUID tenantId,
      String kid,
      RotationRequest rotationRequest,
      String idempotencyKey) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid) + "/rotate",
        rotationRequest,
        Collections.singletonMap("Idempotency-Key", idempotencyKey));
    return localVarApiClient.<KeySummaryResponse>execute(localVarCall, KeySummaryResponse.class).getData();
  }

  /**
   * Tells whether the key may be rotated now.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public RotationAdmissibilityResponse rotationAdmissibility(UUID tenantId, String kid) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid) + "/rotation-admissibility",
        null,
        null);
    return localVarApiClient.<RotationAdmissibilityResponse>execute(localVarCall, RotationAdmissibilityResponse.class).getData();
  }

  /**
   * Builds the call that requests the destruction of a key (held for quorum approval).
   *
   * @param _callback not used: the caller runs the call
   * @return the call, not yet run
   */
  public okhttp3.Call markKeyForDestructionCall(
      UUID tenantId,
      String kid,
      MarkForDestructionRequest markForDestructionRequest,
      ApiCallback<Void> _callback) {
    return localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid) + "/mark-for-destruction",
        markForDestructionRequest,
        null);
  }

  /**
   * Cancels a key's scheduled destruction.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public void cancelKeyDestruction(UUID tenantId, String kid) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "POST",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid) + "/cancel-destruction",
        null,
        null);
    localVarApiClient.execute(localVarCall);
  }

  /**
   * Lists a key's destruction orders.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public List<KeyDestructionOrderView> listKeyDestructionOrders(
      UUID tenantId,
      String kid) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid) + "/destruction-orders",
        null,
        null);
    Type localVarReturnType = new TypeToken<List<KeyDestructionOrderView>>() {}.getType();
    return localVarApiClient.<List<KeyDestructionOrderView>>execute(localVarCall, localVarReturnType).getData();
  }
}
