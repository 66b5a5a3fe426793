/*
 * Wraps an arbitrary warning text as a CryptoWarning, inferring its severity from keywords in the
 * text and always giving the same generic recommended action.
 */
package co.alvovio.ankasecure.sdk.model.warning;

/**
 * Generic warning implementation for unknown warning types.
 */
public record GenericWarning(String rawMessage) implements CryptoWarning {

  @Override
  public WarningSeverity severity() {
    // Attempt to infer severity from message content
    String lower = rawMessage.toLowerCase();
    // Critical keywords are tested first, so "Critical warning" becomes CRITICAL; matching ignores
    // case and also hits substrings such as "urgently".
    if (lower.contains("critical") || lower.contains("urgent") || lower.contains("immediate")) {
      return WarningSeverity.CRITICAL;
    } else if (lower.contains("warning") || lower.contains("caution")) {
      return WarningSeverity.WARNING;
    }
    return WarningSeverity.INFO;
  }

  @Override
  public String message() {
    return rawMessage;
  }

  @Override
  public String recommendedAction() {
    return "Review warning details and consult documentation";
  }
}
