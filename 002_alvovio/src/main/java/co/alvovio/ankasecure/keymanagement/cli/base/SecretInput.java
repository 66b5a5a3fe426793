package co.alvovio.ankasecure.keymanagement.cli.base;

import co.alvovio.ankasecure.keymanagement.cli.exception.CliException;
import co.alvovio.ankasecure.keymanagement.security.SecretChars;

import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Secret values {@code ankasecure-km} accepts, and the only ways they are accepted — so
 * that no secret has to arrive as a command line argument, where it would be plain
 * text in the process table and in shell history.
 */
public final class SecretInput {

    /**
     * Upper bound for a secret given on standard input. Generous for any real
     * password, small enough that a terminal feeding a binary by accident meets a
     * usage error rather than an exhausted heap.
     */
    static final int MAX_BYTES = 4096;

    /**
     * No instances: every method is static.
     */
    private SecretInput() {
    }

    /**
     * Reads a secret piped to standard input. One line end (LF or CRLF) is stripped,
     * nothing else: a password is content. An empty value is rejected, since "no secret"
     * is never a secret.
     *
     * @param stdin  the input stream ({@code System.in} in production)
     * @param option the flag the value belongs to, for the diagnosis
     */
    public static SecretChars fromStdin(InputStream stdin, String option) {
        byte[] raw = null;
        try {
            // Reading one byte past the limit detects an oversized input without draining the
            // whole stream.
            raw = stdin.readNBytes(MAX_BYTES + 1);
            if (raw.length > MAX_BYTES) {
                throw new CliException("E_SECRET_TOO_LONG",
                        "E_SECRET_TOO_LONG: The value read for " + option
                                + " is longer than " + MAX_BYTES + " bytes.", 1);
            }
            int length = raw.length;
            // Only one line end is stripped. "pw\n\n" keeps one "\n", and a lone "\r" at the end
            // is kept as content.
            if (length > 0 && raw[length - 1] == '\n') {
                length--;
                if (length > 0 && raw[length - 1] == '\r') {
                    length--;
                }
            }
            // A lone "\n" or "\r\n" strips to length 0 and is rejected as empty.
            if (length == 0) {
                throw new CliException("E_SECRET_EMPTY",
                        "E_SECRET_EMPTY: Standard input was empty for " + option + ".", 1);
            }
            return new SecretChars(decode(raw, length, option));
        } catch (IOException e) {
            throw new CliException("E_SECRET_UNREADABLE",
                    "E_SECRET_UNREADABLE: Standard input could not be read for " + option + ".",
                    4, e);
        } finally {
            // The raw bytes are wiped on every path out, including the size, empty and decoding
            // failures.
            if (raw != null) {
                Arrays.fill(raw, (byte) 0);
            }
        }
    }

    /**
     * Asks for a secret on the terminal without echo. The value reaches the caller in a
     * char array that {@link SecretChars} holds. Without a console, the failure names
     * the fallback that works there.
     */
    public static SecretChars fromConsole(String prompt, String option) {
        Console console = System.console();
        if (console == null) {
            throw new CliException("E_NO_CONSOLE",
                    "E_NO_CONSOLE: " + option + " needs a console to ask for the password; "
                            + "without one, use --password-stdin.", 1);
        }
        // readPassword returns null at end of input, which is treated the same as an empty entry.
        char[] value = console.readPassword("%s", prompt);
        if (value == null || value.length == 0) {
            throw new CliException("E_SECRET_EMPTY",
                    "E_SECRET_EMPTY: No password was entered for " + option + ".", 1);
        }
        return new SecretChars(value);
    }

    /** UTF-8 to UTF-16, with the decoder's errors surfaced and the buffer clean. */
    private static char[] decode(byte[] bytes, int length, String option) {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        // UTF-8 never decodes to more UTF-16 chars than it has bytes, so length chars always
        // suffice.
        CharBuffer out = CharBuffer.allocate(length);
        try {
            CoderResult result = decoder.decode(ByteBuffer.wrap(bytes, 0, length), out, true);
            if (result.isError()) {
                result.throwException();
            }
            decoder.flush(out);
            // The copy is trimmed to the chars actually decoded. The scratch array behind it is
            // wiped below.
            return Arrays.copyOf(out.array(), out.position());
        } catch (CharacterCodingException e) {
            throw new CliException("E_SECRET_NOT_UTF8",
                    "E_SECRET_NOT_UTF8: The value read for " + option + " is not UTF-8.", 1);
        } finally {
            // The decoder's scratch is as much the secret's as the result.
            Arrays.fill(out.array(), '\0');
        }
    }
}
