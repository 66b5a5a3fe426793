package co.alvovio.ankasecure.core.cli.interactive;

import co.alvovio.ankasecure.cli.common.interactive.InputReader;
import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.AnkaSecureCLI;
import co.alvovio.ankasecure.core.cli.util.MultiKeyTokenInspector;
import co.alvovio.ankasecure.core.cli.util.TerminalText;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Interactive disambiguation for a multi-entry JWS/JWE token. It inspects the token's
 * recipients (JWE) or signatures (JWS) and lets the user pick which entry to act on by its kid.
 */
public final class MultiKeyTokenPrompt {

    private static final ResourceBundle MSG = AnkaSecureCLI.MSG;

    private MultiKeyTokenPrompt() {
    }

    /** {@code kid == null} means "not asked" (skip the flow) or "the user cancelled". */
    public record Choice(boolean cancelled, String kid) {
        /** The prompt was not offered (single-entry or unreadable token). */
        public static final Choice NOT_ASKED = new Choice(false, null);
        /** The prompt was cancelled or no entry could be selected. */
        public static final Choice CANCELLED = new Choice(true, null);
    }

    /** Prompt to choose the recipient to decrypt with. */
    public static Choice recipientToDecrypt(Path jwe, InputReader input) {
        return choose(MultiKeyTokenInspector.recipients(jwe), "interactiveChooseRecipientToDecrypt", input);
    }

    /** Prompt to choose the recipient to replace. */
    public static Choice recipientToReplace(Path jwe, InputReader input) {
        return choose(MultiKeyTokenInspector.recipients(jwe), "interactiveChooseRecipientToReplace", input);
    }

    /** Prompt to choose the signer (signature) to replace. */
    public static Choice signerToReplace(Path jws, InputReader input) {
        return choose(MultiKeyTokenInspector.signatures(jws), "interactiveChooseSignerToReplace", input);
    }

    private static Choice choose(MultiKeyTokenInspector.TokenKeys keys, String introKey, InputReader input) {
        // An unreadable token only produces a warning. NOT_ASKED lets the caller continue without
        // a chosen kid.
        if (keys.isUnreadable()) {
            TerminalUtils.println();
            TerminalUtils.printStatus(MessageFormat.format(MSG.getString("interactiveTokenKeysUnreadable"),
                    MSG.getString(keys.unreadable().messageKey())), TerminalUtils.StatusIcon.WARNING);
            return Choice.NOT_ASKED;
        }

        // A single-entry token needs no choice, so nothing is printed.
        if (!keys.multiKey()) {
            return Choice.NOT_ASKED;
        }

        TerminalUtils.println();
        TerminalUtils.printStyled(
                MessageFormat.format(MSG.getString(introKey), String.valueOf(keys.entries().size())),
                TerminalUtils.Color.YELLOW, TerminalUtils.Style.BOLD);

        // Entries without a kid cannot be selected by name; list them by position without a number.
        List<MultiKeyTokenInspector.Entry> named = keys.named();
        // Only named entries get numbers, counted in entries() order. pick - 1 later indexes
        // named, so named() must list the named entries in that same order.
        int number = 1;
        for (MultiKeyTokenInspector.Entry entry : keys.entries()) {
            if (entry.named()) {
                // The kid comes from the token; make it printable before writing it to the terminal.
                TerminalUtils.println("  " + (number++) + ". " + TerminalText.printable(entry.kid()));
            } else {
                TerminalUtils.println("  -  " + MessageFormat.format(
                        MSG.getString("interactiveEntryNamesNoKey"), String.valueOf(entry.position())));
            }
        }
        TerminalUtils.println();

        // Entries exist but none has a kid, so nothing can be chosen. This is reported as
        // cancelled, not as not-asked.
        if (named.isEmpty()) {
            TerminalUtils.printStatus(MSG.getString("interactiveNoEntryNamesKey"), TerminalUtils.StatusIcon.ERROR);
            return Choice.CANCELLED;
        }

        // The range 1..named.size() matches the printed numbers, and null means the user
        // cancelled.
        Integer pick = input.readIntWithCancel(
                MessageFormat.format(MSG.getString("interactiveChooseKidPrompt"), String.valueOf(named.size()))
                        + ": ", 1, named.size());
        if (pick == null) {
            return Choice.CANCELLED;
        }
        // Converts the 1-based pick to a list index. For example, pick 2 selects named.get(1).
        return new Choice(false, named.get(pick - 1).kid());
    }
}
