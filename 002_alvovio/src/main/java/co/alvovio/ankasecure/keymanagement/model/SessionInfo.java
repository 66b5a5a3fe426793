/*
 * Carries caller identity and token details, and its toString routes every text value, including
 * each scope, through TerminalSafe.text.
 */
package co.alvovio.ankasecure.keymanagement.model;

import co.alvovio.ankasecure.keymanagement.security.TerminalSafe;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Caller identity and token metadata. */
public record SessionInfo(String subject, String clientId, Instant expiresAt, List<String> scopes) {
  public SessionInfo {
    // Null becomes an empty list; otherwise List.copyOf makes an unmodifiable copy, so later edits
    // to the caller's list don't show, and a null element throws NullPointerException.
    scopes = scopes == null ? Collections.emptyList() : List.copyOf(scopes);
  }

  @Override
  public String toString() {
    return "SessionInfo["
        + "subject="
        + TerminalSafe.text(subject)
        + ", clientId="
        + TerminalSafe.text(clientId)
        + ", expiresAt="
        + expiresAt
        + ", scopes="
        + scopes.stream().map(TerminalSafe::text).collect(Collectors.toList())
        + "]";
  }
}
