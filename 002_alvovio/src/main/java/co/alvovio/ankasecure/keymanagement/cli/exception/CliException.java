package co.alvovio.ankasecure.keymanagement.cli.exception;

/**
 * A failure the CLI reports as one line on the error stream with a stable category and the exit
 * code of its class (1 user, 2 auth, 3 server, 4 transport).
 */
public class CliException extends RuntimeException {

    private final int exitCode;

    public CliException(String code, String message, int exitCode) {
        this(code, message, exitCode, null);
    }

    /**
     * @param code the stable category, e.g. {@code E_BAD_UUID}; the printed line starts with it
     *        (a message that does not already start with it gets it prefixed)
     */
    public CliException(String code, String message, int exitCode, Throwable cause) {
        super(message.startsWith(code + ":") ? message : code + ": " + message, cause);
        this.exitCode = exitCode;
    }

    public int exitCode() {
        return exitCode;
    }
}
