package co.alvovio.ankasecure.keymanagement.cli.base;

import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * A command group ({@code keys}, {@code materials}, ...): run without one of its subcommands it
 * prints its usage to stderr and exits with 1, like the root command.
 */
public abstract class GroupCommand implements Callable<Integer> {

    @CommandLine.Spec
    protected CommandLine.Model.CommandSpec spec;

    @Override
    public Integer call() {
        spec.commandLine().usage(spec.commandLine().getErr());
        return 1;
    }
}
