/*
 * Implements view-session, which opens a session from the stored configuration and prints a fixed
 * list of session facts. It reads the properties and the authenticated SDK from ctx(), and
 * resolves the tenant, with a root override winning over the property. It asks the credential
 * chain which source it selects and reads the token expiry from the SDK. Then it prints one
 * labelled line each for configuration, server, TLS, tenant, credential source, expiry and PQC
 * transport.
 */
package co.alvovio.ankasecure.core.cli.session;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.util.CliCredentials;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.auth.AuthSetting;
import co.alvovio.ankasecure.sdk.auth.TokenSourceChain;

import java.time.Instant;
import java.util.Properties;

import picocli.CommandLine.Command;

/**
 * {@code view-session}: signs in with the stored configuration and shows where the CLI connects,
 * as whom, and until when the session token is valid.
 */
@Command(
        name = "view-session",
        mixinStandardHelpOptions = true,
        description = "Show the current session: configuration, server, tenant, credential source and token expiry"
)
public final class ViewSessionCmd extends BaseCmd {

    @Override
    public String commandName() {
        return "view-session";
    }

    @Override
    public void business() throws Exception {
        // Authenticates first: a session that cannot be opened fails here with the usual message.
        Context context = ctx();
        Properties p = context.props;
        AuthenticatedSdk sdk = context.sdk;
        // With no root command there is no override, and the tenant comes from the properties.
        String tenantOverride = root == null ? null : root.tenantOverride();
        // A tenant override wins; otherwise the configured tenant property is used, which may be
        // null.
        String tenant = tenantOverride != null ? tenantOverride : p.getProperty(AuthSetting.TENANT.propertyKey());
        // The same credentials and override are handed to the source chain; when it selects
        // nothing, the line shows none.
        String source = TokenSourceChain.selected(CliCredentials.from(p, tenantOverride))
                .map(Enum::name).orElse("(none)");
        // The expiry may be null and is then shown as not reported.
        Instant expiry = sdk.getTokenExpiration();

        System.out.println("Configuration:      " + CliIo.resolveConfigPath(overrideConfigPath));
        // The URL is assembled from three properties; a missing one appears as null in the text.
        System.out.println("Server:             " + p.getProperty("openapi.scheme") + "://"
                + p.getProperty("openapi.host") + ":" + p.getProperty("openapi.port"));
        System.out.println("TLS verification:   "
                + ("true".equalsIgnoreCase(p.getProperty("openapi.insecureSkipTlsVerify")) ? "DISABLED" : "enabled"));
        // A null or blank tenant is shown as coming from the credential.
        System.out.println("Tenant:             " + (tenant == null || tenant.isBlank() ? "(from credential)" : tenant));
        System.out.println("Credential source:  " + source);
        System.out.println("Token expires:      " + (expiry == null ? "(not reported)" : expiry)
                + (sdk.isTokenExpiredLocally() ? " (expired)" : ""));
        // PQC transport counts as enabled only for true, ignoring case; the algorithm falls back
        // to ML-KEM-768 when that property is missing.
        System.out.println("PQC transport:      " + ("true".equalsIgnoreCase(p.getProperty("pqc.transport.enabled"))
                ? "enabled (" + p.getProperty("pqc.kem.algorithm", "ML-KEM-768") + ")" : "disabled"));
    }
}
