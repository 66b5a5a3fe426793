/*
 * Holds the identifying data of an operation queued for approval as an immutable record. The
 * compact constructor throws NullPointerException when requestId, operation or location is null;
 * the other components may be null. toString passes each text component through TerminalSafe.text
 * and leaves location out of the string.
 */
package co.alvovio.ankasecure.keymanagement.model;

import co.alvovio.ankasecure.keymanagement.security.TerminalSafe;

import java.time.OffsetDateTime;
import java.util.Objects;

/** Secret-free receipt for an operation that is waiting for quorum approval. */
public record QuorumRequestReceipt(
    String requestId,
    String operation,
    String target,
    String status,
    int requiredApprovals,
    int approvals,
    OffsetDateTime expiresAt,
    String location) {
  public QuorumRequestReceipt {
    Objects.requireNonNull(requestId, "requestId");
    Objects.requireNonNull(operation, "operation");
    Objects.requireNonNull(location, "location");
  }

  @Override
  public String toString() {
    // The two counts and the timestamp are appended directly, so a null expiresAt prints as
    // "null".
    return "QuorumRequestReceipt["
        + "requestId="
        + TerminalSafe.text(requestId)
        + ", operation="
        + TerminalSafe.text(operation)
        + ", target="
        + TerminalSafe.text(target)
        + ", status="
        + TerminalSafe.text(status)
        + ", requiredApprovals="
        + requiredApprovals
        + ", approvals="
        + approvals
        + ", expiresAt="
        + expiresAt
        + "]";
  }
}
