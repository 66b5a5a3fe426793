package co.alvovio.ankasecure.core.cli.util;

/**
 * Renders service-supplied text safe for a terminal.
 *
 * <p>Text echoed back to an operator's terminal is an injection surface, so anything that would
 * <em>act</em> on the terminal - control characters, and bidirectional overrides able to reorder
 * what is displayed - is rendered as a visible escape and never delivered raw.
 */
public final class TerminalText {

  private TerminalText() {}

  /**
   * Returns {@code value} with control, separator, format and surrogate code points replaced by
   * visible escapes. Returns {@code null} for {@code null}.
   */
  public static String printable(String value) {
    if (value == null) {
      return null;
    }
    // The builder stays null until the first escape, so text needing no change is returned as the
    // same instance without copying.
    StringBuilder safe = null;
    for (int i = 0; i < value.length(); ) {
      int codePoint = value.codePointAt(i);
      int width = Character.charCount(codePoint);
      if (actsOnTerminal(codePoint)) {
        if (safe == null) {
          // The untouched prefix is copied once; the 16 extra chars leave room for a few escapes.
          safe = new StringBuilder(value.length() + 16).append(value, 0, i);
        }
        safe.append(String.format("\\u%04X", codePoint));
      } else if (safe != null) {
        safe.appendCodePoint(codePoint);
      }
      i += width;
    }
    return safe == null ? value : safe.toString();
  }

  /**
   * True when the code point can affect the terminal itself rather than being displayable text.
   * Format characters ({@code Cf}) cover the bidi family, including the RTL/LTR marks and
   * isolates that reorder text without an explicit override; lone surrogates are escaped too.
   */
  private static boolean actsOnTerminal(int codePoint) {
    // This covers the C0 and C1 controls, so tab and newline are escaped too and multi-line text
    // comes out as one line.
    if (Character.isISOControl(codePoint)) {
      return true;
    }
    int type = Character.getType(codePoint);
    // codePointAt returns an unpaired surrogate as itself, with type SURROGATE. A valid pair is
    // read as one supplementary code point and judged by its own type.
    return type == Character.FORMAT
        || type == Character.LINE_SEPARATOR
        || type == Character.PARAGRAPH_SEPARATOR
        || type == Character.SURROGATE;
  }
}
