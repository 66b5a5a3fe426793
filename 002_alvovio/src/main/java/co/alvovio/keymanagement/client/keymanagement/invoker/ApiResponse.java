package co.alvovio.keymanagement.client.keymanagement.invoker;

/**
 * The outcome of a successful call: the deserialized body ({@code null} for a call without a
 * return type, or a 204).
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
