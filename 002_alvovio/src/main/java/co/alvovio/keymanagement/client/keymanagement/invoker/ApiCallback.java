package co.alvovio.keymanagement.client.keymanagement.invoker;

/**
 * Callback slot of the {@code *Call} builders. The SDK runs every call synchronously and
 * passes {@code null}; the builders accept it for the generated call-builder signature.
 *
 * @param <T> the type of the body the call returns
 */
public interface ApiCallback<T> {
}
