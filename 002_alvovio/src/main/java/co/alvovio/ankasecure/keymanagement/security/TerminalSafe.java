package co.alvovio.ankasecure.keymanagement.security;

import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

public final class TerminalSafe {

  /**
   * Width budget in render units, so at most 85 escapes fit (85 * 6 = 510).
   */
  public static final int MAX_CODE_POINTS = 512;

  public static final String TRUNCATED = "...[truncated]";

  public static final String UNPARSEABLE = "<unparseable>";

  private static final char REPLACEMENT = '\uFFFD';

  private static final int ESCAPE_WIDTH = 6;

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private static final Pattern ASCII_HOST = Pattern.compile("[A-Za-z0-9._-]+");

  private TerminalSafe() {
  }

  public static String text(final String value) {
    // A null argument gives an empty string here, whereas uri() maps null to UNPARSEABLE.
    return value == null ? "" : render(value, false);
  }

  public static String uri(final String value) {
    return render(origin(value), true);
  }

  private static String render(final String value, final boolean asciiOnly) {
    var out = new StringBuilder(Math.min(value.length(), MAX_CODE_POINTS) + 16);
    var width = 0;
    var length = value.length();
    for (var i = 0; i < length; ) {
      char c = value.charAt(i);
      var consumed = 1;
      // Builder length before this unit, so a unit that overflows the budget is removed whole.
      var mark = out.length();
      int unitWidth;
      if (Character.isHighSurrogate(c) && i + 1 < length
          && Character.isLowSurrogate(value.charAt(i + 1))) {
        char low = value.charAt(i + 1);
        consumed = 2;
        if (asciiOnly || isEscaped(Character.toCodePoint(c, low))) {
          escape(out, c);
          escape(out, low);
          unitWidth = ESCAPE_WIDTH * 2;
        } else {
          out.append(c).append(low);
          unitWidth = 1;
        }
      } else if (Character.isSurrogate(c)) {
        out.append(REPLACEMENT);
        unitWidth = 1;
      } else if (isEscaped(c) || (asciiOnly && (c < 0x20 || c > 0x7e))) {
        escape(out, c);
        unitWidth = ESCAPE_WIDTH;
      } else {
        out.append(c);
        unitWidth = 1;
      }
      // Checked before counting: at width 510 an escape (6) would reach 516, so it is dropped and
      // the suffix, which is not counted, is appended.
      if (width + unitWidth > MAX_CODE_POINTS) {
        out.setLength(mark);
        return out.append(TRUNCATED).toString();
      }
      width += unitWidth;
      i += consumed;
    }
    return out.toString();
  }

  /**
   * Escapes ISO controls and the Unicode categories Cf, Zl and Zp.
   */
  public static boolean isEscaped(final int codePoint) {
    if (Character.isISOControl(codePoint)) {
      return true;
    }
    int type = Character.getType(codePoint);
    return type == Character.FORMAT
        || type == Character.LINE_SEPARATOR
        || type == Character.PARAGRAPH_SEPARATOR;
  }

  private static void escape(final StringBuilder out, final char c) {
    out.append('\\').append('u')
        .append(HEX[(c >> 12) & 0xf])
        .append(HEX[(c >> 8) & 0xf])
        .append(HEX[(c >> 4) & 0xf])
        .append(HEX[c & 0xf]);
  }

  /**
   * Keeps only scheme, host, port and raw path, dropping user-info, query and fragment. Anything
   * not absolute, opaque or without authority becomes UNPARSEABLE.
   */
  private static String origin(final String value) {
    if (value == null) {
      return UNPARSEABLE;
    }
    URI parsed;
    try {
      parsed = new URI(value);
    } catch (URISyntaxException e) {
      return UNPARSEABLE;
    }
    if (!parsed.isAbsolute() || parsed.isOpaque()) {
      return UNPARSEABLE;
    }
    var authority = parsed.getRawAuthority();
    if (authority == null) {
      return UNPARSEABLE;
    }
    // Everything up to the last '@' is discarded, e.g. "u:p@h:8443" leaves "h:8443".
    var hostPort = authority.substring(authority.lastIndexOf('@') + 1);
    String host;
    String portText = null;
    // A bracketed literal keeps its brackets, and the text after ']' must be empty or ':port'.
    if (hostPort.startsWith("[")) {
      var close = hostPort.indexOf(']');
      if (close < 0) {
        return UNPARSEABLE;
      }
      host = hostPort.substring(0, close + 1);
      var rest = hostPort.substring(close + 1);
      if (!rest.isEmpty()) {
        if (rest.charAt(0) != ':') {
          return UNPARSEABLE;
        }
        portText = rest.substring(1);
      }
    } else {
      // The last colon splits host from port, so "h:" yields an empty port that port() rejects.
      var colon = hostPort.lastIndexOf(':');
      host = colon < 0 ? hostPort : hostPort.substring(0, colon);
      portText = colon < 0 ? null : hostPort.substring(colon + 1);
    }
    var port = -1;
    if (portText != null) {
      port = port(portText);
      if (port < 0) {
        return UNPARSEABLE;
      }
    }
    if (host.isEmpty()) {
      return UNPARSEABLE;
    }
    String asciiHost;
    if (host.startsWith("[")) {
      asciiHost = host;
    } else {
      try {
        // IDN.toASCII converts Unicode labels and throws on invalid ones; the result must then
        // contain only letters, digits, '.', '_' and '-'.
        asciiHost = IDN.toASCII(host);
      } catch (IllegalArgumentException e) {
        return UNPARSEABLE;
      }
      if (!ASCII_HOST.matcher(asciiHost).matches()) {
        return UNPARSEABLE;
      }
    }
    var rawPath = parsed.getRawPath();
    return parsed.getScheme() + "://" + asciiHost
        + (port >= 0 ? ":" + port : "")
        + (rawPath == null ? "" : rawPath);
  }

  /**
   * Accepts 1 to 5 ASCII digits up to 65535, so "080" gives 80 and "65536" gives -1. The length
   * check keeps parseInt from overflowing.
   */
  private static int port(final String digits) {
    if (digits.isEmpty() || digits.length() > 5) {
      return -1;
    }
    for (var i = 0; i < digits.length(); i++) {
      char c = digits.charAt(i);
      if (c < '0' || c > '9') {
        return -1;
      }
    }
    var value = Integer.parseInt(digits);
    return value <= 65535 ? value : -1;
  }
}
