package co.alvovio.ankasecure.core.cli.interactive.handlers;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.interactive.workflows.SessionContext;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * The submenu loop shared by the handlers: push the level onto the breadcrumb, show the numbered
 * entries until 0 or cancel, then pop the level again.
 */
final class HandlerMenu {

    private HandlerMenu() {
    }

    /** Runs {@code action} with the 1-based number of each entry chosen. */
    static void show(SessionContext ctx, String title, List<String> entries, IntConsumer action) {
        ctx.getNavigationStack().push(title);
        try {
            while (true) {
                TerminalUtils.clearScreen();
                TerminalUtils.println();
                TerminalUtils.printStyled("Main Menu > " + String.join(" > ", ctx.getNavigationStack()),
                        TerminalUtils.Color.BRIGHT_BLACK, TerminalUtils.Style.NORMAL);
                TerminalUtils.println();
                for (int i = 0; i < entries.size(); i++) {
                    TerminalUtils.println("  " + (i + 1) + ". " + entries.get(i));
                }
                TerminalUtils.println();
                TerminalUtils.println("  0. Back");
                TerminalUtils.println();
                TerminalUtils.printSeparator();

                Integer choice = ctx.getInputReader().readIntWithCancel(
                        "Select option [0-" + entries.size() + "]: ", 0, entries.size());
                if (choice == null || choice == 0) {
                    return;
                }
                action.accept(choice);
            }
        } finally {
            ctx.getNavigationStack().pop();
        }
    }
}
