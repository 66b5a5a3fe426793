/*
 * Defines the picocli root command, whose options are inherited by the listed subcommands. main
 * rebinds stdin and exits the process with the code from run, which executes a parser built by
 * commandLine. That parser wraps a fresh root instance with ParseErrorReporting.install. Run with
 * no subcommand, the root prints its usage to stderr and returns 1.
 */
package co.alvovio.ankasecure.keymanagement.cli;

import co.alvovio.ankasecure.cli.common.parse.ParseErrorReporting;
import co.alvovio.ankasecure.cli.common.version.ManifestVersionProvider;
import co.alvovio.ankasecure.keymanagement.cli.commands.CapabilityGrantsCmd;
import co.alvovio.ankasecure.keymanagement.cli.commands.ConstraintPoliciesCmd;
import co.alvovio.ankasecure.keymanagement.cli.commands.DestructionCmd;
import co.alvovio.ankasecure.keymanagement.cli.commands.DirectoryCmd;
import co.alvovio.ankasecure.keymanagement.cli.commands.ExchangeContextsCmd;
import co.alvovio.ankasecure.keymanagement.cli.commands.ExchangesCmd;
import co.alvovio.ankasecure.keymanagement.cli.commands.InitCmd;
import co.alvovio.ankasecure.keymanagement.cli.commands.InternalCryptoUseCasesCmd;
import co.alvovio.ankasecure.keymanagement.cli.commands.KeysCmd;
import co.alvovio.ankasecure.keymanagement.cli.commands.MaterialsCmd;
import co.alvovio.ankasecure.keymanagement.cli.commands.QuorumRequestsCmd;
import co.alvovio.ankasecure.keymanagement.cli.commands.RotationCmd;
import co.alvovio.ankasecure.keymanagement.cli.commands.ViewSessionCmd;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/** Command-line client for the tenant Key Management service. */
@CommandLine.Command(
        name = "ankasecure-km",
        mixinStandardHelpOptions = true,
        versionProvider = ManifestVersionProvider.class,
        scope = CommandLine.ScopeType.INHERIT, // inheritance of the global options by the subcommands
        description = "Key management of one tenant, as an administrative workload.",
        subcommands = {
                InitCmd.class,
                ViewSessionCmd.class,
                KeysCmd.class,
                MaterialsCmd.class,
                RotationCmd.class,
                DestructionCmd.class,
                QuorumRequestsCmd.class,
                ExchangeContextsCmd.class,
                ExchangesCmd.class,
                CapabilityGrantsCmd.class,
                ConstraintPoliciesCmd.class,
                InternalCryptoUseCasesCmd.class,
                DirectoryCmd.class
        }
)
public final class AnkaSecureKeyManagementCLI implements Callable<Integer> {

    /**
     * Without any sub-command: prints the usage to stderr and exits with 1.
     */
    @Override
    public Integer call() {
        new CommandLine(this).usage(System.err);
        return 1;
    }

    public static void main(String[] args) {
        // A stdin bound directly to the process's standard input, for the interactive prompts.
        System.setIn(new FileInputStream(FileDescriptor.in));
        // The process exit status is exactly the code returned by picocli's execute.
        System.exit(run(commandLine(), args));
    }

    public static int run(final CommandLine cli, final String... args) {
        // execute parses the arguments, runs the matched command's call and returns its exit code.
        // Unlike main, run returns the code instead of ending the process.
        return cli.execute(args);
    }

    /**
     * The parser assembled from the picocli annotations of this class.
     */
    public static CommandLine commandLine() {
        // picocli's default factory creates the command and subcommand classes reflectively
        // through their no-argument constructors.
        return commandLine(CommandLine.defaultFactory());
    }

    /**
     * The parser assembled with the given factory.
     */
    public static CommandLine commandLine(final CommandLine.IFactory factory) {
        // Each call builds a new root instance and parser, and it returns the object that
        // ParseErrorReporting.install returns, not the raw CommandLine.
        return ParseErrorReporting.install(new CommandLine(new AnkaSecureKeyManagementCLI(), factory));
    }
}
