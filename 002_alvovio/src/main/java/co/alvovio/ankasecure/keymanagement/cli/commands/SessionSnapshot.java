package co.alvovio.ankasecure.keymanagement.cli.commands;

import co.alvovio.ankasecure.keymanagement.model.SessionInfo;

import java.util.UUID;

/** The session data {@code view-session} reads from the SDK. */
record SessionSnapshot(SessionInfo info, UUID tenantId) {
}
