package co.alvovio.ankasecure.sdk.internal.util;

/**
 * Makes attacker-influenced text harmless before it reaches a log or terminal.
 *
 * <p>Characters that act on a terminal are replaced and the text is bounded in length.
 * One point of truth so the bound and the filtering cannot drift.</p>
 */
public final class InertText {

    /** Server-returned message — the longer budget a legitimate human-readable message needs. */
    public static final int SERVER_MESSAGE_LIMIT = 1000;
    /** Minted-detail slot in a mint log line — a short value such as an error code, not prose. */
    public static final int MINT_DETAIL_LIMIT = 200;

    private InertText() {}

    /**
     * Returns text that is safe to log, bounded to {@code limit} UTF-16 code units.
     *
     * <p>Returns an empty string rather than {@code "null"} for a {@code null} input so callers can
     * append the result unconditionally. A character that acts on a terminal is replaced by a space
     * to keep the text legible; every other character passes unchanged. Text longer than the limit
     * is cut and ends with {@code "..."}.</p>
     *
     * @param text the text to make safe; may be {@code null}
     * @param limit the maximum number of UTF-16 code units retained
     * @return the sanitized, possibly truncated text; never {@code null}
     */
    public static String inert(String text, int limit) {
        // "" rather than "null", so callers can append the result unconditionally.
        if (text == null) return "";
        // The extra 3 leaves room for the "..." suffix.
        var safe = new StringBuilder(Math.min(text.length(), limit) + 3);
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            int width = Character.charCount(codePoint);
            // Cuts only at code-point boundaries, so a surrogate pair is never split. The result
            // can reach limit + 3 units. With limit 5, "abcdefg" becomes "abcde...", while exactly
            // 5 units return unchanged with no suffix.
            if (safe.length() + width > limit) {
                return safe.append("...").toString();
            }
            // A lone surrogate is returned by codePointAt as itself, has type SURROGATE, and
            // becomes a space.
            safe.appendCodePoint(actsOnATerminal(codePoint) ? ' ' : codePoint);
            i += width;
        }
        return safe.toString();
    }

    /** Whether the code point is a control, format, line/paragraph separator or lone surrogate. */
    private static boolean actsOnATerminal(int codePoint) {
        int type = Character.getType(codePoint);
        // isISOControl covers the C0 range, DEL and the C1 range.
        return Character.isISOControl(codePoint)
                || type == Character.FORMAT
                || type == Character.LINE_SEPARATOR
                || type == Character.PARAGRAPH_SEPARATOR
                || type == Character.SURROGATE;
    }
}
