package co.alvovio.ankasecure.cli.common.interactive;

import java.io.Console;
import java.io.PrintStream;

/**
 * Console output for the interactive menus: plain lines, status lines with an icon, and styled
 * text. ANSI styling is used only when a console is attached and {@code NO_COLOR} is unset.
 */
public final class TerminalUtils {

    /** Foreground colours used by the menus. */
    public enum Color {
        RED(31), GREEN(32), YELLOW(33), CYAN(36), WHITE(37), BRIGHT_BLACK(90), BRIGHT_GREEN(92);

        private final int code;

        Color(int code) {
            this.code = code;
        }
    }

    /** Text styles used by the menus. */
    public enum Style {
        NORMAL(0), BOLD(1), ITALIC(3);

        private final int code;

        Style(int code) {
            this.code = code;
        }
    }

    /** The icon leading a status line. */
    public enum StatusIcon {
        SUCCESS("✓", Color.GREEN), ERROR("✗", Color.RED), WARNING("⚠", Color.YELLOW), INFO("ℹ", Color.CYAN);

        private final String symbol;
        private final Color color;

        StatusIcon(String symbol, Color color) {
            this.symbol = symbol;
            this.color = color;
        }
    }

    private static final int WIDTH = 60;
    private static final boolean ANSI = System.console() != null && System.getenv("NO_COLOR") == null
            && !"dumb".equals(System.getenv("TERM"));

    private TerminalUtils() {
    }

    /** The console the interactive input reads from, or {@code null} when none is attached. */
    public static Console getTerminal() {
        return System.console();
    }

    /** Flushes pending output; the console itself is owned by the JVM. */
    public static void close() {
        out().flush();
    }

    public static void print(String text) {
        out().print(text);
        out().flush();
    }

    public static void println() {
        out().println();
    }

    public static void println(String text) {
        out().println(text);
    }

    public static void printStatus(String text, StatusIcon icon) {
        out().println(styled(icon.symbol, icon.color, Style.BOLD) + " " + text);
    }

    public static void printStyled(String text, Color color, Style style) {
        out().println(styled(text, color, style));
    }

    public static void printHeader(String title) {
        String rule = "═".repeat(WIDTH);
        printStyled(rule, Color.CYAN, Style.BOLD);
        printStyled("  " + title, Color.CYAN, Style.BOLD);
        printStyled(rule, Color.CYAN, Style.BOLD);
    }

    public static void printSeparator() {
        printStyled("─".repeat(WIDTH), Color.BRIGHT_BLACK, Style.NORMAL);
    }

    public static void clearScreen() {
        if (ANSI) {
            out().print("\u001b[H\u001b[2J");
            out().flush();
        }
    }

    private static String styled(String text, Color color, Style style) {
        if (!ANSI) {
            return text;
        }
        return "\u001b[" + style.code + ";" + color.code + "m" + text + "\u001b[0m";
    }

    // Read on every call so that a replaced System.out is honoured.
    private static PrintStream out() {
        return System.out;
    }
}
