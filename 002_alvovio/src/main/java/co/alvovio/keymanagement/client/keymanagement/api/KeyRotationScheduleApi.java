package co.alvovio.keymanagement.client.keymanagement.api;

import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;
import co.alvovio.keymanagement.client.keymanagement.model.KeyRotationExecutionsResponse;
import co.alvovio.keymanagement.client.keymanagement.model.KeyRotationScheduleRequest;
import co.alvovio.keymanagement.client.keymanagement.model.KeyRotationScheduleView;

import java.util.UUID;

/** The managed rotation schedule of a key and its executions. */
public class KeyRotationScheduleApi {
  private final ApiClient localVarApiClient;

  public KeyRotationScheduleApi(ApiClient apiClient) {
    this.localVarApiClient = apiClient;
  }

  /**
   * Reads a key's rotation schedule.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public KeyRotationScheduleView getKeyRotationSchedule(UUID tenantId, String kid) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid) + "/rotation-schedule",
        null,
        null);
    return localVarApiClient.<KeyRotationScheduleView>execute(localVarCall, KeyRotationScheduleView.class).getData();
  }

  /**
   * Replaces a key's rotation schedule.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public KeyRotationScheduleView replaceKeyRotationSchedule(
      UUID tenantId,
      String kid,
      KeyRotationScheduleRequest keyRotationScheduleRequest) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "PUT",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid) + "/rotation-schedule",
        keyRotationScheduleRequest,
        null);
    return localVarApiClient.<KeyRotationScheduleView>execute(localVarCall, KeyRotationScheduleView.class).getData();
  }

  /**
   * Lists the executions of a key's rotation schedule, one page at a time.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public KeyRotationExecutionsResponse listKeyRotationExecutions(
      UUID tenantId,
      String kid,
      Integer page,
      Integer size) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/keys/" + localVarApiClient.escapeString(kid) + "/rotation-executions",
        null,
        null,
        "page", page,
        "size", size);
    return localVarApiClient.<KeyRotationExecutionsResponse>execute(localVarCall, KeyRotationExecutionsResponse.class).getData();
  }
}
