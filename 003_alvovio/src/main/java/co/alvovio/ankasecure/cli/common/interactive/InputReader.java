package co.alvovio.ankasecure.cli.common.interactive;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Reads answers for the interactive menus. The {@code ...WithCancel} reads return {@code null}
 * when the user types {@code cancel} or input ends; the others return {@code null} only at the
 * end of input.
 */
public final class InputReader {

    private static final String CANCEL = "cancel";

    private final Console console;
    private final BufferedReader reader;

    /**
     * @param console the attached console, used for hidden password input; {@code null} reads
     *                everything from standard input
     */
    public InputReader(Console console) {
        this.console = console;
        Charset cs = console != null ? console.charset() : Charset.defaultCharset();
        this.reader = new BufferedReader(new InputStreamReader(System.in, cs));
    }

    /** The raw line typed, or {@code null} at the end of input. */
    public String readLine(String prompt) {
        TerminalUtils.print(prompt);
        try {
            return reader.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** As {@link #readLine(String)}, with {@code defaultOnEnter} for an empty answer. */
    public String readLine(String prompt, String defaultOnEnter) {
        String line = readLine(prompt);
        return line != null && line.isBlank() ? defaultOnEnter : line;
    }

    /** y/yes or n/no; Enter gives {@code defaultValue}; {@code null} on cancel or end of input. */
    public Boolean confirm(String prompt, boolean defaultValue) {
        String suffix = defaultValue ? " [Y/n]: " : " [y/N]: ";
        while (true) {
            String answer = cancellable(readLine(prompt + suffix));
            if (answer == null) {
                return null;
            }
            switch (answer.toLowerCase()) {
                case "" -> { return defaultValue; }
                case "y", "yes" -> { return true; }
                case "n", "no" -> { return false; }
                default -> TerminalUtils.printStatus("Please answer y or n.", TerminalUtils.StatusIcon.WARNING);
            }
        }
    }

    /** An integer within [min, max], asked again until valid; {@code null} on cancel. */
    public Integer readIntWithCancel(String prompt, int min, int max) {
        return readInt(prompt, min, max, null);
    }

    /** As {@link #readIntWithCancel(String, int, int)}, with {@code defaultOnEnter} for Enter. */
    public Integer readIntWithCancel(String prompt, int min, int max, int defaultOnEnter) {
        return readInt(prompt, min, max, defaultOnEnter);
    }

    /** A non-blank answer, trimmed, asked again until given; {@code null} on cancel. */
    public String readNonEmptyWithCancel(String prompt) {
        while (true) {
            String answer = cancellable(readLine(prompt));
            if (answer == null || !answer.isEmpty()) {
                return answer;
            }
            TerminalUtils.printStatus("A value is required.", TerminalUtils.StatusIcon.WARNING);
        }
    }

    /** A password read without echo when a console is attached; {@code null} on cancel. */
    public String readPasswordWithCancel(String prompt) {
        if (console == null) {
            return cancellable(readLine(prompt));
        }
        char[] chars = console.readPassword("%s", prompt);
        if (chars == null) {
            return null;
        }
        String answer = new String(chars);
        java.util.Arrays.fill(chars, '\0');
        return CANCEL.equalsIgnoreCase(answer.trim()) ? null : answer;
    }

    /** The path of an existing regular file, asked again until given; {@code null} on cancel. */
    public Path readExistingFilePathWithCancel(String prompt) {
        while (true) {
            String answer = readNonEmptyWithCancel(prompt);
            if (answer == null) {
                return null;
            }
            try {
                Path path = Path.of(answer);
                if (Files.isRegularFile(path)) {
                    return path;
                }
                TerminalUtils.printStatus("File not found: " + answer, TerminalUtils.StatusIcon.ERROR);
            } catch (InvalidPathException e) {
                TerminalUtils.printStatus("Invalid path: " + answer, TerminalUtils.StatusIcon.ERROR);
            }
        }
    }

    public void pressEnterToContinue() {
        readLine("Press Enter to continue...");
    }

    private Integer readInt(String prompt, int min, int max, Integer defaultOnEnter) {
        while (true) {
            String answer = cancellable(readLine(prompt));
            if (answer == null) {
                return null;
            }
            if (answer.isEmpty() && defaultOnEnter != null) {
                return defaultOnEnter;
            }
            try {
                int value = Integer.parseInt(answer);
                if (value >= min && value <= max) {
                    return value;
                }
            } catch (NumberFormatException ignored) {
                // asked again below
            }
            TerminalUtils.printStatus("Enter a number from " + min + " to " + max + " (or 'cancel').",
                    TerminalUtils.StatusIcon.WARNING);
        }
    }

    /** Trimmed answer, or {@code null} for end of input and the cancel word. */
    private static String cancellable(String line) {
        if (line == null) {
            return null;
        }
        String trimmed = line.trim();
        return CANCEL.equalsIgnoreCase(trimmed) ? null : trimmed;
    }
}
