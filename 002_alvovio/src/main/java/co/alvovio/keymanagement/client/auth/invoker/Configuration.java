package co.alvovio.keymanagement.client.auth.invoker;

/** Holds the client the API classes use when they are built without one. */
public final class Configuration {

    private static final ApiClient DEFAULT_API_CLIENT = new ApiClient();

    private Configuration() {
    }

    public static ApiClient getDefaultApiClient() {
        return DEFAULT_API_CLIENT;
    }
}
