package co.alvovio.ankasecure.sdk.exception;

/**
 * Post-stream integrity failure. Carries the operation name, the verification verdict, the declared reason and the
 * correlation id.
 */
public final class StreamIntegrityException extends AnkaSecureSdkException {

    private final String operation;
    private final String verdict;
    private final String reason;
    private final String correlationId;

    public StreamIntegrityException(
            final String message,
            final String operation,
            final String verdict,
            final String reason,
            final String correlationId,
            final Throwable cause) {
        // The base constructor used here gives status 0, no body and code UNKNOWN. Verification
        // details live in the four fields below, not in the context map.
        super(message, cause);
        this.operation = operation;
        this.verdict = verdict;
        this.reason = reason;
        this.correlationId = correlationId;
    }

    /** The operation that failed verification. */
    public String getOperation() {
        return operation;
    }

    /** The verification verdict. */
    public String getVerdict() {
        return verdict;
    }

    /** The declared reason code, if any. */
    public String getReason() {
        return reason;
    }

    /** The response correlation id, if any. */
    public String getCorrelationId() {
        return correlationId;
    }
}
