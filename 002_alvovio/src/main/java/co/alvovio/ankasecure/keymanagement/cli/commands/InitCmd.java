/*
 * Sets up the CLI configuration for an administrative workload. It validates the options, proves
 * the credential by authenticating against the Auth API, and only then writes the API and auth
 * addresses, the TLS flag and the workload reference to the config file. call wraps doRun and
 * turns CliException, SDK exceptions and any other exception into a message on the error writer
 * plus an exit code. The exclusive WorkloadProof option group requires exactly one credential
 * source, and workloadReference maps it to a WorkloadReference whose credential is built with the
 * environment lookup.
 */
package co.alvovio.ankasecure.keymanagement.cli.commands;

import co.alvovio.ankasecure.keymanagement.AnkaSecureKeyManagementSdk;
import co.alvovio.ankasecure.keymanagement.AuthenticatedKeyManagementSdk;
import co.alvovio.ankasecure.keymanagement.cli.base.KmCommand;
import co.alvovio.ankasecure.keymanagement.cli.config.ConfigManager;
import co.alvovio.ankasecure.keymanagement.cli.config.WorkloadReference;
import co.alvovio.ankasecure.keymanagement.cli.exception.CliException;
import co.alvovio.ankasecure.keymanagement.exception.KeyManagementSdkException;

import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Function;

import picocli.CommandLine;

/**
 * {@code init --url <origin> (--workload-id <uuid> --private-key-file <path>
 * | --workload-id <uuid> --token-file <path>
 * | --workload-id <uuid> --token-command <cmd>)}. Stores the configuration for an
 * administrative workload; the credential is read from its locator at every use.
 */
@CommandLine.Command(
        name = "init",
        description = "Initialize the Key Management CLI for an administrative workload: "
                + "--workload-id with exactly one of --private-key-file, --token-file "
                + "or --token-command.",
        mixinStandardHelpOptions = true
)
public final class InitCmd implements Callable<Integer> {

    /**
     * Injected by picocli; when it is null, out and err fall back to writers on System.out and
     * System.err.
     */
    @CommandLine.Spec CommandLine.Model.CommandSpec spec;

    /** Environment lookup used when building the workload credential. */
    Function<String, String> environment = System::getenv;

    @CommandLine.Option(names = "--url", required = true, paramLabel = "<origin>",
            description = "Base URL of the deployment (e.g. https://dev.kms.example).")
    String url;

    /**
     * A blank value counts as omitted, so the auth address then falls back to the normalized
     * --url.
     */
    @CommandLine.Option(names = "--auth-url", paramLabel = "<auth-url>",
            description = "Base URL of the Auth API that init signs in through. "
                    + "Defaults to --url when omitted.")
    String authUrl;

    @CommandLine.Option(names = "--workload-id", required = true, paramLabel = "<uuid>",
            description = "Id of the administrative workload to authenticate as.")
    String workloadId;

    /** Exactly one proof of the workload's identity may be supplied. */
    @CommandLine.ArgGroup(exclusive = true, multiplicity = "1")
    WorkloadProof proof;

    /** One of the mutually exclusive ways of proving the workload's identity. */
    static final class WorkloadProof {
        @CommandLine.Option(names = "--private-key-file", paramLabel = "<path>",
                description = "File holding the workload's private key (private JWK or PKCS#8 PEM), "
                        + "readable by its owner only. Read at every token request.")
        Path privateKeyFile;
        @CommandLine.Option(names = "--token-file", paramLabel = "<path>",
                description = "File an external issuer the platform trusts writes the workload's "
                        + "token to (federation). Read at every token request.")
        Path tokenFile;
        @CommandLine.Option(names = "--token-command", paramLabel = "<cmd>",
                description = "Command that prints the workload's external token (federation), "
                        + "run directly, never through a shell. Accepted only when the environment "
                        + "variable ANKASECURE_ALLOW_EXTERNAL_TOKEN_COMMAND=1 is set.")
        String tokenCommand;
    }

    /**
     * Used both for the authentication attempt and stored in the config as
     * insecure.skip.tls.verify.
     */
    @CommandLine.Option(names = "--insecure",
            description = "Disable TLS certificate verification (development only).")
    boolean insecure;

    @CommandLine.Option(names = "--force", description = "Overwrite an existing configuration.")
    boolean force;

    @Override
    public Integer call() {
        // Exit codes: a CliException supplies its own, SDK exceptions use the code of their mapped
        // CliException, and any other exception gives 3.
        try {
            return doRun();
        } catch (CliException ce) {
            err().println(ce.getMessage());
            return ce.exitCode();
        } catch (KeyManagementSdkException se) {
            // SDK failures, including authentication errors raised while opening the SDK in doRun,
            // are converted by KmCommand.mapSdkException before printing.
            CliException mapped = KmCommand.mapSdkException(se);
            err().println(mapped.getMessage());
            return mapped.exitCode();
        } catch (Exception ex) {
            err().println(KmCommand.unexpectedFailure("Unexpected error during init", ex));
            return 3;
        }
    }

    private Integer doRun() {
        ConfigManager cfg = new ConfigManager(ConfigManager.resolveConfigPath());
        if (insecure) {
            // The warning precedes any decision to proceed.
            err().println("[WARN] TLS verification disabled — DO NOT use in production");
        }
        // Checked before any address validation or network call, so an existing config without
        // --force fails at once with exit code 1.
        if (cfg.exists() && !force) {
            throw new CliException("E_CONFIG_EXISTS",
                    "E_CONFIG_EXISTS: A configuration already exists at " + cfg.path()
                            + ". Use 'init --force' to overwrite it, or 'view-session' to inspect it.", 1);
        }

        checkAddress(url, "--url");
        String base = stripTrailingSlash(url);
        // An explicit auth URL is validated, turned back into a string from the URI and stripped;
        // otherwise it equals base.
        String effectiveAuthUrl = (authUrl != null && !authUrl.isBlank())
                ? stripTrailingSlash(checkAddress(authUrl, "--auth-url").toString())
                : base;

        // Built before any connection, so a malformed workload id fails without a network call.
        WorkloadReference reference = workloadReference();

        // Authenticate before writing, so a bad address or credential leaves no configuration behind.
        try (AuthenticatedKeyManagementSdk sdk = new AnkaSecureKeyManagementSdk(KmCommand.toSdkProperties(effectiveAuthUrl, insecure))
                .authenticateWorkload(reference.toCredential(environment))) {
            sdk.isClosed();
        }

        // Properties are filled only after authentication succeeds; the workload reference adds
        // its entries through store, and then one writeAtomic call writes them all.
        Properties props = new Properties();
        props.setProperty("api.url", base);
        props.setProperty("auth.url", effectiveAuthUrl);
        props.setProperty("insecure.skip.tls.verify", Boolean.toString(insecure));
        reference.store(props);
        cfg.writeAtomic(props);
        out().println("Initialized config at " + cfg.path() + " (workload " + reference.workloadId() + ")");
        return 0;
    }

    /**
     * The ways to authenticate the workload, from the options the operator chose.
     *
     * <p>Exactly one proof is present: the option group above guarantees it.
     */
    private WorkloadReference workloadReference() {
        java.util.UUID id;
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed value, which is
            // replaced by E_BAD_UUID with exit code 1.
            id = java.util.UUID.fromString(workloadId);
        } catch (IllegalArgumentException e) {
            // The value is not repeated: it may have been a secret typed into the wrong option.
            throw new CliException("E_BAD_UUID",
                    "E_BAD_UUID: Invalid UUID for --workload-id; the value given is not repeated, "
                            + "since a secret typed into the wrong option would be printed.", 1);
        }
        // Private key file is checked first, then token file; if neither is set, the exclusive
        // group means the token command was the option given.
        if (proof.privateKeyFile != null) {
            return WorkloadReference.privateKeyFile(id, proof.privateKeyFile);
        }
        if (proof.tokenFile != null) {
            return WorkloadReference.tokenFile(id, proof.tokenFile);
        }
        return WorkloadReference.tokenCommand(id, proof.tokenCommand);
    }

    private static URI checkAddress(String value, String flagName) {
        URI uri;
        try {
            uri = new URI(value);
        } catch (URISyntaxException e) {
            throw badAddress(flagName);
        }
        String scheme = uri.getScheme();
        if (scheme == null || uri.getHost() == null
                || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
            throw badAddress(flagName);
        }
        return uri;
    }

    private static CliException badAddress(String flagName) {
        return new CliException("E_BAD_URL",
                "E_BAD_URL: Invalid address for " + flagName
                        + "; the value given is not repeated, since a secret typed into the wrong "
                        + "option would be printed. Expected an absolute https URL with a host, "
                        + "such as https://dev.kms.example.", 1);
    }

    private static String stripTrailingSlash(String value) {
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * The fallback writers use autoflush and are created anew on each call.
     */
    private PrintWriter out() { return spec != null ? spec.commandLine().getOut() : new PrintWriter(System.out, true); }
    private PrintWriter err() { return spec != null ? spec.commandLine().getErr() : new PrintWriter(System.err, true); }
}
