package unnamed;

/** Holds the ApiClient shared by the streaming API helpers. */
public class ApiClientHolder {
    private final ApiClient apiClient;

    public ApiClientHolder(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }
}
