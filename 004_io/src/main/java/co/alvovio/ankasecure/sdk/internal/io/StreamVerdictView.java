package co.alvovio.ankasecure.sdk.internal.io;

/**
 * The end-of-stream verdict a trailing-verdict stream response carried in its last part.
 *
 * @param verdict          overall verdict, {@code VALID} when every check passed
 * @param gcmTagVerdict    AES-GCM tag check of the decrypted ciphertext, null when not checked
 * @param signatureVerdict signature check, null when not checked
 * @param reason           why the verdict is not {@code VALID}, null on success
 * @param correlationId    the server's correlation id for the exchange, may be null
 */
public record StreamVerdictView(
        String verdict,
        String gcmTagVerdict,
        String signatureVerdict,
        String reason,
        String correlationId) {

    /** The verdict value of a passed check. */
    public static final String VALID = "VALID";

    /** Whether the overall verdict is {@code VALID}. */
    public boolean isValid() {
        return VALID.equals(verdict);
    }
}
