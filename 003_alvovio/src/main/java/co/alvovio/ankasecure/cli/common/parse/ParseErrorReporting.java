package co.alvovio.ankasecure.cli.common.parse;

import java.util.StringJoiner;

import picocli.CommandLine;
import picocli.CommandLine.MissingParameterException;
import picocli.CommandLine.Model.ArgSpec;
import picocli.CommandLine.Model.OptionSpec;
import picocli.CommandLine.MutuallyExclusiveArgsException;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.UnmatchedArgumentException;

/**
 * Reports a command line that does not parse as one line on the error stream, exit code 1 (a user
 * error). The values given are never repeated, since a secret typed into the wrong option would
 * be printed; only option names are.
 */
public final class ParseErrorReporting {

    /** Exit code of a command line that does not parse. */
    private static final int EXIT_USAGE = 1;

    private ParseErrorReporting() {
    }

    /** Installs the reporting on {@code commandLine} and returns it. */
    public static CommandLine install(CommandLine commandLine) {
        commandLine.setParameterExceptionHandler((ex, args) -> {
            CommandLine failed = ex.getCommandLine();
            failed.getErr().println("E_USAGE: " + describe(ex) + " Run '"
                    + failed.getCommandSpec().qualifiedName() + " --help' for usage.");
            failed.getErr().flush();
            return EXIT_USAGE;
        });
        return commandLine;
    }

    private static String describe(ParameterException ex) {
        if (ex instanceof MissingParameterException missing) {
            StringJoiner names = new StringJoiner(", ");
            for (ArgSpec arg : missing.getMissing()) {
                names.add(arg instanceof OptionSpec option ? option.longestName() : arg.paramLabel());
            }
            return "A required option or its value is missing: " + names + ".";
        }
        // This one names options only, never a value given.
        if (ex instanceof MutuallyExclusiveArgsException) {
            return ex.getMessage().replaceFirst("^Error: ", "") + ".";
        }
        String notRepeated = "; the value given is not repeated, since a secret typed into the wrong option "
                + "would be printed.";
        if (ex instanceof UnmatchedArgumentException) {
            return "Unknown option, subcommand or argument" + notRepeated;
        }
        if (ex.getArgSpec() instanceof OptionSpec option) {
            return "Invalid value for option '" + option.longestName() + "'" + notRepeated;
        }
        return "Invalid command line" + notRepeated;
    }
}
