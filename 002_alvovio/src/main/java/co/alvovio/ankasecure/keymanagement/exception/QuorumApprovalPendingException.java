package co.alvovio.ankasecure.keymanagement.exception;

import co.alvovio.ankasecure.keymanagement.model.QuorumRequestReceipt;

import java.util.Map;

/**
 * The Admin API accepted a privileged change but holds it for quorum approval (HTTP 202): the
 * change has not happened yet, and the receipt names the quorum request that decides it.
 */
public class QuorumApprovalPendingException extends KeyManagementSdkException {

    private final QuorumRequestReceipt receipt;

    public QuorumApprovalPendingException(QuorumRequestReceipt receipt) {
        super(receipt.operation() + " is waiting for quorum approval (quorum request " + receipt.requestId() + ")",
                202, null, null, null, null, null, Map.of(), null, null);
        this.receipt = receipt;
    }

    public QuorumRequestReceipt getReceipt() {
        return receipt;
    }
}
