/*
 * Initialises the CLI's stored credentials by passing command-line options to CliInit.execute,
 * together with properties loaded for the interactive flow. The deployment URL, TLS flag, client
 * id and both client secrets are passed as separate arguments. The other credential options are
 * gathered into an EnumMap keyed by AuthSetting that holds only supplied, trimmed values. Secret
 * options are read as character arrays and turned into Strings just for the call. The arrays are
 * zeroized in a finally block whether or not initialisation succeeds.
 */
package co.alvovio.ankasecure.core.cli.init;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.util.CliInit;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.sdk.auth.AuthSetting;
import co.alvovio.ankasecure.sdk.security.Zeroization;

import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(
        name = "init",
        mixinStandardHelpOptions = true,
        description = "Securely initialise the credential store used to authenticate against the Anka Secure API"
)
public final class InitCmd extends BaseCmd {

    /**
     * Passed to CliInit unchanged; this class does no check of its own for existing credentials.
     */
    @Option(names = "--force", description = "Overwrite existing credentials, even if the CLI is already initialised")
    private boolean force;

    /**
     * Passed straight through; this class does not itself check that required values are present
     * in silent mode.
     */
    @Option(names = "--silent", description = "Run non‑interactive; all required values must be supplied on the command line")
    private boolean silent;

    /**
     * Passed to CliInit as given, untrimmed and null when omitted; this class applies no default
     * or environment lookup.
     */
    @Option(
            names = "--url",
            paramLabel = "<url>",
            description = "Address of the ANKASecure deployment this installation talks to "
                    + "(e.g., https://ankasecure.example.com or ankasecure.example.com:443). "
                    + "May instead be set as ANKASECURE_CRYPTO_SERVER_URL in the environment. "
                    + "There is no default: an init that names no deployment is refused."
    )
    private String url;

    @Option(
            names = "--insecure",
            description = "Skip TLS certificate verification (for self-signed certs)"
    )
    private boolean insecure;

    /**
     * Unlike the external settings, it is passed as its own argument and is neither trimmed nor
     * filtered for blanks.
     */
    @Option(names = "--client-id", paramLabel = "<id>", description = "Client‑ID issued by Anka Secure (required when --silent)")
    private String clientId;

    @Option(
            names = "--tenant",
            paramLabel = "<uuid>",
            description = "Tenant UUID to record in the configuration"
    )
    private String tenant;

    @Option(
            names = "--external-token-file",
            paramLabel = "< file>",
            description = "File an external agent keeps the current workload token in. Re-read on every "
                    + "authentication, so an out-of-band refresh is picked up."
    )
    private String externalTokenFile;

    @Option(
            names = "--external-token-command",
            paramLabel = "<command>",
            description = "Command that prints the current workload token to standard output. Runs ONLY when "
                    + "ANKASECURE_ALLOW_EXTERNAL_TOKEN_COMMAND=1 is set in the environment - deliberately not "
                    + "settable from this configuration file."
    )
    private String externalTokenCommand;

    /**
     * Kept as text: this class only trims it and drops it when blank, without parsing or
     * range-checking the number.
     */
    @Option(
            names = "--external-token-command-timeout-ms",
            paramLabel = "<ms>",
            description = "How long that command may take (1000-120000, default 10000)"
    )
    private String externalTokenCommandTimeoutMillis;

    /**
     * Like the other external options, it reaches CliInit only through the settings map, trimmed.
     */
    @Option(
            names = "--external-issuer",
            paramLabel = "<url>",
            description = "The workload's OWN authorization server, as an https origin and path. Its presence "
                    + "is what declares the client-credentials credential: this CLI asks that server for a "
                    + "token and presents it to ANKASecure."
    )
    private String externalIssuer;

    @Option(
            names = "--external-client-id",
            paramLabel = "<id>",
            description = "The client id registered at that external authorization server. A different value "
                    + "on a different hop from --client-id, which stays the ANKASecure actor UUID "
                    + "(required with --external-issuer)"
    )
    private String externalClientId;

    @Option(
            names = "--external-audience",
            paramLabel = "<audience>",
            description = "The audience the external authorization server must mint the token for. One of "
                    + "--external-audience or --external-scope is required with --external-issuer: they are the "
                    + "two spellings of one question and which one a server understands is that server's own "
                    + "design. ANKASecure matches the audience by exact equality over the members of aud, and "
                    + "a mismatch is answered by a 401 that names no cause - so copy this value from the "
                    + "ANKASecure console; do not compose it by hand."
    )
    private String externalAudience;

    @Option(
            names = "--external-scope",
            paramLabel = "<scope>",
            description = "The scope to request from the external authorization server. One of "
                    + "--external-audience or --external-scope is required with --external-issuer: audience "
                    + "is an Auth0 extension, while Entra has no audience parameter at all and derives the "
                    + "same thing from scope=<resource>/.default."
    )
    private String externalScope;

    /**
     * With interactive set and arity 0, picocli prompts for the value with echo off when the flag
     * is given alone; the array stays null when the flag is absent.
     */
    @Option(
            names = "--external-client-secret",
            interactive = true,
            arity = "0",
            echo = false,
            description = "The client secret for that external registration (required with "
                    + "--external-issuer). Takes NO value on the command line: invoke the flag alone to be "
                    + "prompted interactively. For --silent / CI invocations, set the "
                    + "ANKASECURE_EXTERNAL_CLIENT_SECRET env var - an inline value is world-readable in the OS "
                    + "process listing, so this option does not accept one."
    )
    private char[] externalClientSecret;

    /**
     * Stored as a path string in the settings map; this class never opens or reads the file.
     */
    @Option(
            names = "--actor-key-file",
            paramLabel = "< file>",
            description = "Private JWK for a registered key pair; the assertion is signed locally and the key "
                    + "never leaves this process"
    )
    private String actorKeyFile;

    @Option(
            names = "--expected-audience",
            paramLabel = "<audience>",
            description = "The audience this deployment returned when the key pair was registered "
                    + "(required with --actor-key-file)"
    )
    private String expectedAudience;

    /**
     * Prompted the same way as the external secret; business() passes this array to zeroization
     * after use, so it should not be read afterwards.
     */
    @Option(
            names = "--client-secret",
            interactive = true,
            arity = "0",
            echo = false,
            description = "Client-secret issued by Anka Secure. Takes NO value on the command line: invoke the "
                    + "flag alone to be prompted interactively. For --silent / CI invocations, set the "
                    + "ANKASECURE_CLIENT_SECRET env var - an inline value is world-readable in the OS process "
                    + "listing, so this option does not accept one."
    )
    private char[] clientSecret;

    @Override
    public String commandName() {
        return "init";
    }

    /**
     * Additional credential settings the operator supplied. Only non-blank values are carried,
     * trimmed; a setting that was not supplied does not appear at all.
     */
    private Map<AuthSetting, String> credentialSettings() {
        // An EnumMap keeps entries in AuthSetting declaration order. Every option goes through
        // put, so an omitted or blank value leaves no entry rather than a null or empty one.
        final Map<AuthSetting, String> settings = new EnumMap<>(AuthSetting.class);
        put(settings, AuthSetting.TENANT, tenant);
        put(settings, AuthSetting.EXTERNAL_TOKEN_FILE, externalTokenFile);
        put(settings, AuthSetting.EXTERNAL_TOKEN_COMMAND, externalTokenCommand);
        put(settings, AuthSetting.EXTERNAL_TOKEN_COMMAND_TIMEOUT_MILLIS, externalTokenCommandTimeoutMillis);
        put(settings, AuthSetting.EXTERNAL_ISSUER, externalIssuer);
        put(settings, AuthSetting.EXTERNAL_CLIENT_ID, externalClientId);
        put(settings, AuthSetting.EXTERNAL_AUDIENCE, externalAudience);
        put(settings, AuthSetting.EXTERNAL_SCOPE, externalScope);
        put(settings, AuthSetting.ACTOR_KEY_FILE, actorKeyFile);
        put(settings, AuthSetting.EXPECTED_AUDIENCE, expectedAudience);
        // The client secrets are not carried here; business() passes them to CliInit separately.
        return settings;
    }

    /**
     * The secret's characters as a {@link String}; null when none was supplied.
     */
    private static String asString(final char[] secret) {
        // An empty array counts as absent, so a prompt answered with nothing gives null rather
        // than an empty string.
        return (secret == null || secret.length == 0) ? null : new String(secret);
    }

    private static void put(final Map<AuthSetting, String> into, final AuthSetting setting, final String value) {
        // Blank means empty or whitespace only. For example, "   " is skipped, while " abc " is
        // stored as "abc".
        if (value == null || value.isBlank()) {
            return;
        }
        into.put(setting, value.trim());
    }

    @Override
    public void business() {
        // overrideConfigPath is inherited from BaseCmd; the same value is also handed to CliInit
        // so loading and writing use one location.
        final Properties props = CliIo.loadPropertiesForInteractive(overrideConfigPath);
        final String clientSecretStr = asString(clientSecret);
        final String externalClientSecretStr = asString(externalClientSecret);
        // The try begins after both conversions, so the finally covers the whole execute call,
        // including when it throws.
        try {
            // Argument order matters here: the client secret comes before the external client
            // secret, each as a String or null, and the settings map is built fresh for this call.
            CliInit.execute(props, force, silent, url, insecure, clientId, clientSecretStr,
                    externalClientSecretStr, overrideConfigPath, credentialSettings());
        } finally {
            // Wipe the secret character arrays once initialisation has finished.
            Zeroization.zeroize(clientSecret);
            // Both arrays are handed for wiping after CliInit returns or throws.
            Zeroization.zeroize(externalClientSecret);
        }
    }
}
