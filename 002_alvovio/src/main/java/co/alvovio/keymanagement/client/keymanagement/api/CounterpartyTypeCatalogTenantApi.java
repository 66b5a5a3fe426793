package co.alvovio.keymanagement.client.keymanagement.api;

import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;
import co.alvovio.keymanagement.client.keymanagement.model.CounterpartyTypeResponse;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

/** The counterparty types the tenant may name. */
public class CounterpartyTypeCatalogTenantApi {
  private final ApiClient localVarApiClient;

  public CounterpartyTypeCatalogTenantApi(ApiClient apiClient) {
    this.localVarApiClient = apiClient;
  }

  /**
   * Lists the counterparty types.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public List<CounterpartyTypeResponse> listCounterpartyTypes(UUID tenantId) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/counterparty-types",
        null,
        null);
    Type localVarReturnType = new TypeToken<List<CounterpartyTypeResponse>>() {}.getType();
    return localVarApiClient.<List<CounterpartyTypeResponse>>execute(localVarCall, localVarReturnType).getData();
  }

  /**
   * Reads one counterparty type.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public CounterpartyTypeResponse getCounterpartyType(UUID tenantId, UUID id) throws ApiException {
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/counterparty-types/" + id,
        null,
        null);
    return localVarApiClient.<CounterpartyTypeResponse>execute(localVarCall, CounterpartyTypeResponse.class).getData();
  }
}
