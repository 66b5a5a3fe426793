package co.alvovio.keymanagement.client.auth.invoker;

/**
 * Receives the outcome of a call run in the background by {@link ApiClient#executeAsync}.
 *
 * @param <T> the type of the body the call returns
 */
public interface ApiCallback<T> {

    /** The call failed: a non-2xx answer, or a transport failure (code 0). */
    void onFailure(ApiException e);

    /** The call succeeded with {@code result} as its body. */
    void onSuccess(T result);
}
