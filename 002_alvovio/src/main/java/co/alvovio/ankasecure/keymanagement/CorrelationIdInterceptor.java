package co.alvovio.ankasecure.keymanagement;

import java.io.IOException;
import java.util.function.Supplier;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the {@code X-Request-ID} correlation header to every outgoing request.
 *
 * <p>The header value comes from a caller-supplied supplier. When the supplier
 * returns null or blank, no header is set for that request.
 */
final class CorrelationIdInterceptor implements Interceptor {

    static final String HEADER = "X-Request-ID";

    private final Supplier<String> correlationIdSupplier;

    CorrelationIdInterceptor(Supplier<String> correlationIdSupplier) {
        this.correlationIdSupplier = correlationIdSupplier;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Called once per intercepted call, so a supplier that generates ids gives each call its
        // own value.
        String correlationId = correlationIdSupplier.get();
        if (correlationId != null && !correlationId.isBlank()) {
            // header() replaces any existing X-Request-ID rather than adding a second one.
            request = request.newBuilder().header(HEADER, correlationId).build();
        }
        return chain.proceed(request);
    }
}
