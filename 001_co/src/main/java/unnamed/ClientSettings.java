package unnamed;

/**
 * Client settings of the PQC handshake API: the same plumbing as {@link ApiClient}, held apart so
 * the handshake never carries the crypto API's default headers or token.
 */
public class ClientSettings extends ApiClient {
}
