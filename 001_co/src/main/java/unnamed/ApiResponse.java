package unnamed;

/**
 * A successful API response with its deserialized body.
 *
 * @param <T> type of the body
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
