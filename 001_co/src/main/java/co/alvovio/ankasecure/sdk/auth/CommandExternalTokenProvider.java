/*
 * Runs a configured program to obtain an external token. The constructor splits the command line
 * once with tokenize and checks the timeout once; token() then starts a fresh process on each
 * call, and only while the environment gate is open. Standard output is read on a separate daemon
 * thread, so a program that keeps its output open cannot hold the caller past the timeout. On
 * every exit path a process that is still alive is killed together with its descendants, and the
 * reader task is cancelled.
 */
package co.alvovio.ankasecure.sdk.auth;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Obtains the external workload token by running a command and reading its standard output. The
 * command runs as an argument vector, never through a shell, and only when the environment sets
 * {@code ANKASECURE_ALLOW_EXTERNAL_TOKEN_COMMAND=1}.
 */
public final class CommandExternalTokenProvider {

    /** The environment gate; deliberately not a configuration setting. */
    static final String ALLOW_VARIABLE = "ANKASECURE_ALLOW_EXTERNAL_TOKEN_COMMAND";
    /**
     * The unset default of 10 s lies inside the 1 s to 120 s range, so a missing timeout setting
     * always passes the range check in the constructor.
     */
    static final long DEFAULT_TIMEOUT_MILLIS = 10_000L;
    static final long MIN_TIMEOUT_MILLIS = 1_000L;
    static final long MAX_TIMEOUT_MILLIS = 120_000L;
    /** Upper bound on the printed token. */
    static final int MAX_TOKEN_BYTES = 65_536;

    /**
     * The immutable argument vector from tokenize; element 0 names the program and is never empty.
     */
    private final List<String> command;
    private final long timeoutMillis;

    /**
     * @param commandLine   the command line, split by {@link #tokenize(String)}
     * @param timeoutMillis the timeout setting, null for the default
     */
    CommandExternalTokenProvider(String commandLine, String timeoutMillis) {
        // A bad command line fails here with IllegalArgumentException from tokenize, not with the
        // SDK failure used for the timeout.
        this.command = tokenize(commandLine);
        long timeout = DEFAULT_TIMEOUT_MILLIS;
        if (timeoutMillis != null && !timeoutMillis.isBlank()) {
            try {
                timeout = Long.parseLong(timeoutMillis.trim());
            } catch (NumberFormatException e) {
                // An unparsable value becomes -1 so that it fails the same range check, whose
                // message then shows the raw configured text.
                timeout = -1;
            }
        }
        // Range check traced: " 2000 " is trimmed to 2000 and accepted, "500" is below 1000 and
        // refused, and "5s" becomes -1 and is refused.
        if (timeout < MIN_TIMEOUT_MILLIS || timeout > MAX_TIMEOUT_MILLIS) {
            throw failure("The external token command timeout must be " + MIN_TIMEOUT_MILLIS + "-"
                    + MAX_TIMEOUT_MILLIS + " ms; configured: " + timeoutMillis, null);
        }
        this.timeoutMillis = timeout;
    }

    /**
     * Splits a command line: whitespace separates arguments and a double-quoted run is one
     * argument (or part of one); nothing else is interpreted.
     *
     * @throws IllegalArgumentException for an unterminated quote or an empty command
     */
    public static List<String> tokenize(String commandLine) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        boolean inArgument = false;
        // A null command line is treated as empty text, which then fails the no-program check
        // below.
        String text = commandLine == null ? "" : commandLine;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A quote toggles quoting and marks an argument as started, but is itself never
            // appended. So "" yields an empty argument, and a"b c"d yields the single argument ab
            // cd.
            if (c == '"') {
                inQuotes = !inQuotes;
                inArgument = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                // inArgument records that something, even only a pair of quotes, was seen since
                // the last separator. Runs of whitespace therefore add nothing, while "" still
                // adds an empty argument.
                if (inArgument) {
                    args.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inQuotes) {
            throw new IllegalArgumentException("a double quote is not closed.");
        }
        if (inArgument) {
            args.add(current.toString());
        }
        // Only the first argument must be non-empty: "" x is refused, but empty later arguments
        // are kept.
        if (args.isEmpty() || args.get(0).isEmpty()) {
            throw new IllegalArgumentException("the command names no program.");
        }
        return List.copyOf(args);
    }

    /** Runs the command and returns what it printed, trimmed. */
    String token() {
        // The gate is read on every call and opens only for exactly "1"; values such as "true"
        // leave it closed.
        if (!"1".equals(System.getenv(ALLOW_VARIABLE))) {
            throw failure("The external token command is configured but does not run unless " + ALLOW_VARIABLE
                    + "=1 is set in the environment", null);
        }
        // The deadline is fixed before the process starts. The output read below may use the full
        // timeout, while the exit wait gets only what is left of this deadline.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        Process process;
        try {
            // Standard error is discarded and standard input comes from the null device, so the
            // program can neither block on a full error pipe nor wait for input.
            process = new ProcessBuilder(command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .redirectInput(ProcessBuilder.Redirect.from(nullDevice()))
                    .start();
        } catch (IOException e) {
            throw failure("The external token command could not be started: " + command.get(0), e);
        }
        // The read stops at one byte past the limit, so 65,537 bytes read means the output was too
        // large, without buffering any more of it.
        FutureTask<byte[]> output = new FutureTask<>(() -> process.getInputStream().readNBytes(MAX_TOKEN_BYTES + 1));
        Thread reader = new Thread(output, "ankasecure-token-command-output");
        reader.setDaemon(true);
        reader.start();
        try {
            // A TimeoutException here means the program kept its output open for the whole
            // timeout.
            byte[] printed = output.get(timeoutMillis, TimeUnit.MILLISECONDS);
            // Math.max keeps the wait from going negative; with no time left, waitFor only checks
            // whether the process has already exited.
            if (!process.waitFor(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)) {
                throw failure("The external token command did not finish within " + timeoutMillis + " ms", null);
            }
            if (process.exitValue() != 0) {
                throw failure("The external token command exited with status " + process.exitValue(), null);
            }
            if (printed.length > MAX_TOKEN_BYTES) {
                throw failure("The external token command printed more than " + MAX_TOKEN_BYTES + " bytes", null);
            }
            // The output is decoded as UTF-8 and trimmed, so a trailing newline is dropped and
            // output of only whitespace counts as no token.
            String token = new String(printed, StandardCharsets.UTF_8).trim();
            if (token.isEmpty()) {
                throw failure("The external token command printed no token", null);
            }
            return token;
        } catch (TimeoutException e) {
            throw failure("The external token command did not finish within " + timeoutMillis + " ms", null);
        } catch (ExecutionException e) {
            throw failure("The external token command's output could not be read", e.getCause());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before failing, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw failure("Interrupted while waiting for the external token command", e);
        } finally {
            if (process.isAlive()) {
                // The descendants are killed while the parent still lives, so they can still be
                // found through it.
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
            // cancel(true) interrupts the reader thread if it is still blocked; on a task that has
            // already completed it does nothing.
            output.cancel(true);
        }
    }

    /**
     * Any os.name starting with "windows", compared case-insensitively, gets NUL; every other
     * platform gets /dev/null.
     */
    private static File nullDevice() {
        return new File(System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
                ? "NUL" : "/dev/null");
    }

    private static AnkaSecureSdkException failure(String message, Throwable cause) {
        return new AnkaSecureSdkException(message, 0, null, cause, Map.of());
    }
}
