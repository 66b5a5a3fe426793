package unnamed;

/**
 * Client for the PQC transport handshake, {@code POST /api/pqc-handshake/init}. The call carries
 * no credentials and is never wrapped by the PQC transport (its path is the default
 * {@code pqc.handshake.endpoint}).
 */
public class PqcApi extends BaseApi {
    private static final String HANDSHAKE_PATH = "/api/pqc-handshake/init";

    public PqcApi(ClientSettings clientSettings) {
        super(clientSettings);
    }

    /**
     * Send the client's KEM public key; the answer carries the session id and the session key
     * wrapped for that public key.
     */
    public PqcHandshakeResponse initializeHandshake(PqcHandshakeRequest request) throws PqcHandshakeException {
        try {
            return getApiClient().postJson(HANDSHAKE_PATH, request, PqcHandshakeResponse.class);
        } catch (ApiException e) {
            throw new PqcHandshakeException(e.getMessage(), e, e.getCode(), e.getResponseHeaders(), e.getResponseBody());
        }
    }
}
