package co.alvovio.keymanagement.client.auth.invoker;

/**
 * The outcome of a successful call: the deserialized body.
 *
 * @param <T> the type of the body
 */
public class ApiResponse<T> {
    private final T data;

    public ApiResponse(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
