/*
 * Defines the root picocli command, builds the `CommandLine` that `main` executes, and fixes the
 * process exit codes. `commandLine()` makes enum values case-insensitive and installs an exception
 * handler that logs a short message and returns `EXIT_EXECUTION_ERROR`. It also swaps the help
 * "commandList" section for `GroupedCommandListRenderer`, which sorts subcommands into headings by
 * their position in the registration list. `run()` acts only when the root itself is the command
 * executed: it starts the interactive menu or prints usage. The root also holds the `--tenant`
 * option, which `BaseCmd` reads through `tenantOverride()`, and the shared `MSG` bundle and
 * loggers.
 */
package co.alvovio.ankasecure.core.cli;

import co.alvovio.ankasecure.cli.common.version.ManifestVersionProvider;
import co.alvovio.ankasecure.core.cli.crypto.DecryptFileCmd;
import co.alvovio.ankasecure.core.cli.crypto.DecryptVerifyFileCmd;
import co.alvovio.ankasecure.core.cli.crypto.EncryptFileCmd;
import co.alvovio.ankasecure.core.cli.crypto.ReencryptFileCmd;
import co.alvovio.ankasecure.core.cli.crypto.ResignFileCmd;
import co.alvovio.ankasecure.core.cli.crypto.SignEncryptFileCmd;
import co.alvovio.ankasecure.core.cli.crypto.SignFileCmd;
import co.alvovio.ankasecure.core.cli.crypto.VerifySignatureCmd;
import co.alvovio.ankasecure.core.cli.init.InitCmd;
import co.alvovio.ankasecure.core.cli.interactive.CryptoInteractiveMode;
import co.alvovio.ankasecure.core.cli.keys.GetKeyMetadataCmd;
import co.alvovio.ankasecure.core.cli.keys.GetSupportedAlgorithmsCmd;
import co.alvovio.ankasecure.core.cli.keys.ListKeysCmd;
import co.alvovio.ankasecure.core.cli.pkcs7.AnalyzePkcs7Cmd;
import co.alvovio.ankasecure.core.cli.pkcs7.AnalyzePkcs7StreamCmd;
import co.alvovio.ankasecure.core.cli.pkcs7.ConvertPkcs7Cmd;
import co.alvovio.ankasecure.core.cli.pkcs7.ConvertPkcs7StreamCmd;
import co.alvovio.ankasecure.core.cli.session.ViewSessionCmd;
import co.alvovio.ankasecure.core.cli.streaming.DecryptFileStreamCmd;
import co.alvovio.ankasecure.core.cli.streaming.DecryptVerifyFileStreamCmd;
import co.alvovio.ankasecure.core.cli.streaming.EncryptFilePublicKeyStreamCmd;
import co.alvovio.ankasecure.core.cli.streaming.EncryptFileStreamCmd;
import co.alvovio.ankasecure.core.cli.streaming.ReencryptFileStreamCmd;
import co.alvovio.ankasecure.core.cli.streaming.ResignFileStreamCmd;
import co.alvovio.ankasecure.core.cli.streaming.SignEncryptFileStreamCmd;
import co.alvovio.ankasecure.core.cli.streaming.SignFileStreamCmd;
import co.alvovio.ankasecure.core.cli.streaming.VerifySignaturePublicKeyStreamCmd;
import co.alvovio.ankasecure.core.cli.streaming.VerifySignatureStreamCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.SdkErrorHandler;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * The order of this subcommand list matters. `GroupedCommandListRenderer` assigns help headings by
 * index: 0-1, 2-4, 5-12, 13-22, and 23 onward. Inserting or moving an entry therefore shifts every
 * later command under the wrong heading. `ScopeType.INHERIT` passes attributes such as the
 * standard help options down to the subcommands.
 */
@CommandLine.Command(
        name = "AnkaSecureCLI",
        mixinStandardHelpOptions = true,
        versionProvider = ManifestVersionProvider.class,
        scope = CommandLine.ScopeType.INHERIT,
        description = "Post-Quantum Cryptography Command-Line Interface",
        subcommands = {
                // Initialization
                InitCmd.class,

                // Session Info
                ViewSessionCmd.class,

                // Key Browsing (read-only)
                ListKeysCmd.class,
                GetKeyMetadataCmd.class,
                GetSupportedAlgorithmsCmd.class,

                // Crypto Operations (Small Files)
                EncryptFileCmd.class,
                DecryptFileCmd.class,
                SignFileCmd.class,
                VerifySignatureCmd.class,
                SignEncryptFileCmd.class,
                DecryptVerifyFileCmd.class,
                ReencryptFileCmd.class,
                ResignFileCmd.class,

                // Streaming Operations (Large Files >= 5MB)
                EncryptFileStreamCmd.class,
                DecryptFileStreamCmd.class,
                SignFileStreamCmd.class,
                VerifySignatureStreamCmd.class,
                SignEncryptFileStreamCmd.class,
                DecryptVerifyFileStreamCmd.class,
                ReencryptFileStreamCmd.class,
                ResignFileStreamCmd.class,
                EncryptFilePublicKeyStreamCmd.class,
                VerifySignaturePublicKeyStreamCmd.class,

                // PKCS#7/CMS Migration
                AnalyzePkcs7Cmd.class,
                AnalyzePkcs7StreamCmd.class,
                ConvertPkcs7Cmd.class,
                ConvertPkcs7StreamCmd.class
        }
)
public final class AnkaSecureCLI implements Runnable {

    // These exit codes are returned by `BaseCmd.call()` and by the execution exception handler,
    // and `main` hands them to `System.exit`.
    public static final int EXIT_SUCCESS = 0;
    public static final int EXIT_INVALID_ARGUMENTS = 1;
    public static final int EXIT_COMMAND_NOT_FOUND = 2;
    public static final int EXIT_EXECUTION_ERROR = 3;

    // Loaded once at class initialisation; `getBundle` throws `MissingResourceException` when no
    // "messages" bundle is on the classpath, so the class then fails to initialise.
    public static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    // `USER_LOG` carries the one-line messages a user sees, while `DEV_LOG` receives full stack
    // traces at trace level only.
    public static final Logger USER_LOG = LoggerFactory.getLogger("co.alvovio.cli.user");
    public static final Logger DEV_LOG = LoggerFactory.getLogger("co.alvovio.cli.dev");

    // Injected by picocli; used to print usage and to tie a `ParameterException` for `--tenant` to
    // this command line.
    @CommandLine.Spec
    public CommandLine.Model.CommandSpec spec;

    @CommandLine.Option(names = {"-i", "--interactive"}, description = "Launch interactive menu mode (⭐ RECOMMENDED)")
    private boolean interactive;

    // Kept as a raw string: the value is validated only when `tenantOverride()` is called, not
    // during argument parsing.
    @CommandLine.Option(names = "--tenant", paramLabel = "<uuid>",
            description = "Tenant UUID for this invocation (overrides the configured tenant)")
    private String tenant;

    public static void main(String[] args) {
        // `execute` returns either the `Integer` from a subcommand's `call()` or the value from
        // the exception handler below.
        CommandLine cmd = commandLine();
        int code = cmd.execute(args);
        System.exit(code);
    }

    /** The command line main runs: options, error handling and the grouped command list. */
    static CommandLine commandLine() {
        // The handler sees exceptions that escape a command's execution. The stack trace goes only
        // to `DEV_LOG` at trace level, and the user gets a single line built from
        // `SdkErrorHandler.extractMessage`.
        CommandLine cmd = new CommandLine(new AnkaSecureCLI())
                .setCaseInsensitiveEnumValuesAllowed(true)
                .setExecutionExceptionHandler((ex, cmdLine, pr) -> {
                    DEV_LOG.trace("Unhandled exception", ex);
                    USER_LOG.error(MessageFormat.format(MSG.getString("errorExecutingCommandShort"),
                            SdkErrorHandler.extractMessage(ex)));
                    return EXIT_EXECUTION_ERROR;
                });
        // customize commands list
        cmd.getHelpSectionMap().put("commandList", new GroupedCommandListRenderer());
        return cmd;
    }

    /**
     * Custom renderer that groups commands by category.
     */
    static class GroupedCommandListRenderer implements CommandLine.IHelpSectionRenderer {
        @Override
        public String render(CommandLine.Help help) {
            CommandLine.Model.CommandSpec spec = help.commandSpec();
            // A spec without subcommands gets no "Commands:" section at all.
            if (spec.subcommands().isEmpty()) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            sb.append(System.lineSeparator());
            sb.append("Commands:");
            sb.append(System.lineSeparator());

            // Define command groups
            Map<String, List<CommandLine>> groups = new LinkedHashMap<>();
            groups.put("GETTING STARTED", new ArrayList<>());
            groups.put("KEY BROWSING (read-only)", new ArrayList<>());
            groups.put("CRYPTOGRAPHIC OPERATIONS (Small Files < 5MB)", new ArrayList<>());
            groups.put("LARGE FILE OPERATIONS (Streaming >= 5MB)", new ArrayList<>());
            groups.put("PKCS#7/CMS MIGRATION", new ArrayList<>());

            // Map commands to groups based on their position in the subcommands list
            // This preserves the order from @Command
            List<CommandLine> subcommands = new ArrayList<>(spec.subcommands().values());

            // Map by position
            if (subcommands.size() > 0) groups.get("GETTING STARTED").add(subcommands.get(0));
            if (subcommands.size() > 1) groups.get("GETTING STARTED").add(subcommands.get(1));

            // Each loop checks `i < size`, so a shorter list leaves later groups empty instead of
            // throwing. With the 27 registered commands, indices 2-4 are the three key-browsing
            // commands.
            for (int i = 2; i <= 4; i++) {
                if (i < subcommands.size()) groups.get("KEY BROWSING (read-only)").add(subcommands.get(i));
            }

            for (int i = 5; i <= 12; i++) {
                if (i < subcommands.size()) groups.get("CRYPTOGRAPHIC OPERATIONS (Small Files < 5MB)").add(subcommands.get(i));
            }

            for (int i = 13; i <= 22; i++) {
                if (i < subcommands.size()) groups.get("LARGE FILE OPERATIONS (Streaming >= 5MB)").add(subcommands.get(i));
            }

            // This loop has no upper bound, so any command appended after index 22 lands under the
            // PKCS#7 heading.
            for (int i = 23; i < subcommands.size(); i++) {
                groups.get("PKCS#7/CMS MIGRATION").add(subcommands.get(i));
            }

            // Print each group
            for (Map.Entry<String, List<CommandLine>> entry : groups.entrySet()) {
                // Groups with no commands are skipped, heading included.
                if (!entry.getValue().isEmpty()) {
                    sb.append(System.lineSeparator());
                    sb.append(entry.getKey()).append(":");
                    sb.append(System.lineSeparator());

                    for (CommandLine subcmd : entry.getValue()) {
                        appendCommandHelp(sb, subcmd, help);
                    }
                }
            }

            return sb.toString();
        }

        private void appendCommandHelp(StringBuilder sb, CommandLine subcmd, CommandLine.Help help) {
            String name = subcmd.getCommandName();
            // Only the first description line is shown; a command with no description gets an
            // empty string.
            String description = subcmd.getCommandSpec().usageMessage().description().length > 0
                    ? subcmd.getCommandSpec().usageMessage().description()[0]
                    : "";

            // Manually format the line to match picocli's indentation style
            sb.append(String.format("  %-35s %s", name, description));
            sb.append(System.lineSeparator());
        }
    }

    /** Returns a one-shot tenant override, or null when none was supplied. */
    public String tenantOverride() {
        // Null or blank means no override, and the caller then falls back to the configured
        // tenant.
        if (tenant == null || tenant.isBlank()) {
            return null;
        }
        try {
            // Trimmed before parsing and returned in `UUID`'s canonical lowercase form. For
            // example, " 123E4567-E89B-12D3-A456-426614174000 " becomes
            // "123e4567-e89b-12d3-a456-426614174000".
            return java.util.UUID.fromString(tenant.trim()).toString();
        } catch (IllegalArgumentException e) {
            // `BaseCmd.call()` maps this exception to `EXIT_INVALID_ARGUMENTS` and logs its
            // message.
            throw new CommandLine.ParameterException(spec.commandLine(),
                    "--tenant must be a tenant UUID; received: " + tenant);
        }
    }

    @Override
    public void run() {
        // Any failure while loading properties or running the menu prints to stderr and exits with
        // code 3 directly, bypassing picocli's exception handler.
        if (interactive) {
            try {
                Properties props = CliIo.loadPropertiesForInteractive(null);
                new CryptoInteractiveMode(props).start();
            } catch (Exception e) {
                System.err.println("Error starting interactive mode: " + SdkErrorHandler.extractMessage(e));
                System.exit(EXIT_EXECUTION_ERROR);
            }
        } else {
            // Without `-i` and without a subcommand, usage goes to stdout and the process exits
            // with `EXIT_SUCCESS`, because `run` returns normally.
            spec.commandLine().usage(System.out);
        }
    }


    /** Lightweight DTO for properties + SDK instance. */
    static final class Context {
        final Properties props;
        final AuthenticatedSdk sdk;

        Context(Properties props, AuthenticatedSdk sdk) {
            this.props = props;
            this.sdk = sdk;
        }
    }
}
