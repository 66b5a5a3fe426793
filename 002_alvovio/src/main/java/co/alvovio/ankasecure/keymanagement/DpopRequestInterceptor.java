package co.alvovio.ankasecure.keymanagement;

import java.io.IOException;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the per-request DPoP pair — {@code Authorization: DPoP <token>}, {@code DPoP: <proof>} —
 * to Key Management traffic.
 *
 * <p>Credentials are attached only to requests whose origin matches the in-flight call's.
 * Cross-origin requests have both headers stripped.
 */
final class DpopRequestInterceptor implements Interceptor {
    /**
     * The Authorization scheme and the proof header share the same name, "DPoP".
     */
    static final String DPOP_SCHEME = "DPoP";
    static final String DPOP_HEADER = "DPoP";

    private final WorkloadTokenSource tokens;
    private final DpopProofSigner proofs;

    DpopRequestInterceptor(WorkloadTokenSource tokens, DpopProofSigner proofs) {
        this.tokens = Objects.requireNonNull(tokens, "tokens");
        this.proofs = Objects.requireNonNull(proofs, "proofs");
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The current request can differ from the call's original one, for example after a
        // followed redirect. Credentials go only where the original call was aimed.
        if (!sameOrigin(request.url(), chain.call().request().url())) {
            // Never attach credential material to a different origin.
            return chain.proceed(request.newBuilder()
                    .removeHeader("Authorization")
                    .removeHeader(DPOP_HEADER)
                    .build());
        }
        // A token is taken for every request, and the proof is built after it because the proof is
        // bound to this method, URL and token.
        String accessToken = tokens.accessToken();
        String proof = proofs.proofFor(request.method(), request.url(), accessToken);
        return chain.proceed(request.newBuilder()
                .header("Authorization", DPOP_SCHEME + " " + accessToken)
                .header(DPOP_HEADER, proof)
                .build());
    }

    /**
     * The comparison uses HttpUrl.port(), which fills in the scheme's default, so an explicit :443
     * on https matches an implicit one. Hosts must match exactly.
     */
    private static boolean sameOrigin(HttpUrl a, HttpUrl b) {
        return a.scheme().equals(b.scheme()) && a.host().equals(b.host()) && a.port() == b.port();
    }
}
