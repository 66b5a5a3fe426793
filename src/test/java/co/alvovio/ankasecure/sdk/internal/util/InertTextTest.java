/*
 * Checks that InertText.inert replaces control and format characters with spaces and turns null
 * into "". It also checks that text longer than the limit is cut at a code-point boundary and gets
 * "..." appended.
 */
package co.alvovio.ankasecure.sdk.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class InertTextTest {

    @Test
    void controlAndFormatCharactersBecomeSpaces() {
        assertEquals("a b c d", InertText.inert("a\u001bb\u200Ec\u2028d", 100));
        assertEquals("", InertText.inert(null, 10));
    }

    @Test
    void longTextIsCutAtCodePointBoundaries() {
        assertEquals("abcde...", InertText.inert("abcdefg", 5));
        assertEquals("abcde", InertText.inert("abcde", 5));
        // A surrogate pair that would cross the limit is dropped whole.
        assertEquals("abcd...", InertText.inert("abcd\uD83D\uDE00", 5));
    }
}
