package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.exception.KeyManagementSdkException;
import co.alvovio.ankasecure.keymanagement.exception.QuorumApprovalPendingException;
import co.alvovio.ankasecure.keymanagement.model.QuorumRequestReceipt;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;

import java.util.Objects;

/**
 * Uniform error mapping for generated-client calls: every {@link ApiException}
 * is turned into an SDK exception by {@link ProblemMapper}.
 */
final class Calls {

    private Calls() {
    }

    /** A generated-client call returning a body. */
    @FunctionalInterface
    interface Returning<T> {
        T call() throws ApiException;
    }

    /** A generated-client call returning no body. */
    @FunctionalInterface
    interface Void {
        void call() throws ApiException;
    }

    /** Runs a generated-client call, mapping non-success responses to SDK errors. */
    static <T> T run(String operation, Returning<T> call) {
        // Only ApiException is mapped. Runtime exceptions from the call propagate unchanged.
        try {
            return call.call();
        } catch (ApiException exception) {
            throw ProblemMapper.refused(operation, exception);
        }
    }

    /** Runs a generated-client call with no body, mapping non-success responses to SDK errors. */
    static void run(String operation, Void call) {
        try {
            call.call();
        } catch (ApiException exception) {
            throw ProblemMapper.refused(operation, exception);
        }
    }

    /**
     * Runs a quorum-gated generated-client call. A pending quorum approval is
     * the expected outcome and returns its receipt; a call that completes
     * without one means the server applied the request directly and fails
     * with an SDK error.
     *
     * @param operation human-readable label for diagnostics
     * @param call       the generated-client call
     * @return the receipt of the opened quorum request
     */
    static QuorumRequestReceipt request(String operation, Void call) {
        try {
            call.call();
        } catch (QuorumApprovalPendingException pending) {
            return Objects.requireNonNull(pending.getReceipt(), "receipt");
        } catch (ApiException exception) {
            throw ProblemMapper.refused(operation, exception);
        }
        // Reaching here means the call returned normally with no quorum request opened. That
        // counts as an error, not a success.
        throw new KeyManagementSdkException(
                operation + " was answered without a quorum request: the Admin API applied the request directly "
                        + "instead of opening the approval every destruction request needs (a server release "
                        + "older than this SDK)", null);
    }

}
