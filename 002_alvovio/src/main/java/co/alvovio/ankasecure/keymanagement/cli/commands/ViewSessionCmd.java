/*
 * Shows the current workload session by combining values from the local CLI configuration with
 * what the SDK reports, then prints them as one map whose key order is fixed by LinkedHashMap.
 */
package co.alvovio.ankasecure.keymanagement.cli.commands;

import co.alvovio.ankasecure.keymanagement.cli.base.KmCommand;
import co.alvovio.ankasecure.keymanagement.cli.config.ConfigManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import picocli.CommandLine.Command;

/** {@code view-session} — the workload session. */
@Command(name = "view-session",
        description = "Show the workload's session: workload id, tenant, token expiry, scopes and endpoint.",
        mixinStandardHelpOptions = true)
public final class ViewSessionCmd extends KmCommand {

    @Override
    protected Integer execute() {
        ConfigManager cfg = configManager();
        // Loaded before the SDK call. Workload id, API URL and the TLS flag come from these
        // properties, not from the SDK.
        Properties props = cfg.loadOrThrow();
        // Both SDK values are captured in one lambda; an empty tenant Optional becomes null.
        SessionSnapshot session = sdk(s -> new SessionSnapshot(s.viewSession(), s.tenantId().orElse(null)));
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("workloadId", props.getProperty("workload.id"));
        // The null checks keep toString off absent values, so a missing tenant or expiry prints as
        // null.
        payload.put("tenantId", session.tenantId() == null ? null : session.tenantId().toString());
        payload.put("subject", session.info().subject());
        payload.put("clientId", session.info().clientId());
        payload.put("tokenExpiresAt",
                session.info().expiresAt() == null ? null : session.info().expiresAt().toString());
        payload.put("scopes", session.info().scopes());
        payload.put("url", props.getProperty("api.url"));
        // equalsIgnoreCase returns false for a missing property, so only "true" in any letter
        // case, such as "TRUE", turns the flag on.
        payload.put("insecureTls", "true".equalsIgnoreCase(props.getProperty("insecure.skip.tls.verify")));
        return print(payload);
    }
}
