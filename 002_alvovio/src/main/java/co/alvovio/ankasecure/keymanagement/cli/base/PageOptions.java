package co.alvovio.ankasecure.keymanagement.cli.base;

import java.util.List;

import picocli.CommandLine;

/**
 * Paging and sorting options shared by the paged list commands: {@code page},
 * {@code size} and {@code sort}.
 */
public final class PageOptions {

    /** A {@code null} value leaves the parameter, and the server's default page, in force. */
    @CommandLine.Option(names = "--page", paramLabel = "<n>",
            description = "Zero-based page number.")
    public Integer page;

    /**
     * No range check is made here: a zero or negative size is sent as given. Null leaves the
     * server's default in force.
     */
    @CommandLine.Option(names = "--size", paramLabel = "<n>",
            description = "Page size.")
    public Integer size;

    /**
     * Repeatable: a {@code List} aggregates the values in command-line order, so several
     * sort keys compose into one.
     */
    @CommandLine.Option(names = "--sort", paramLabel = "<property[,asc|desc]>",
            description = "Sort criterion; repeat the option for several.")
    public List<String> sort;

    /**
     * The value to send: {@code null} when the option was left out or empty, so the
     * parameter is not sent as an empty list.
     */
    public List<String> sortOrNull() {
        // This is the same rule as KmCommand.orNull, applied to the --sort values.
        return sort == null || sort.isEmpty() ? null : sort;
    }
}
