/*
 * Shows a two-entry submenu through HandlerMenu and passes each 1-based choice to
 * KeyMetadataService, either listing keys or showing one key's details, until the user picks 0 or
 * cancels.
 */
package co.alvovio.ankasecure.core.cli.interactive.handlers;

import co.alvovio.ankasecure.core.cli.interactive.handlers.service.KeyMetadataService;
import co.alvovio.ankasecure.core.cli.interactive.workflows.SessionContext;

import java.util.List;

/**
 * Main menu 3, View Keys: list the key inventory and inspect one key's metadata.
 */
public class KeyBrowsingHandler {

    public void showMenu(SessionContext ctx) {
        HandlerMenu.show(ctx, "View Keys", List.of("List Keys", "View Key Details"), choice -> {
            switch (choice) {
                case 1 -> KeyMetadataService.listKeys(ctx);
                case 2 -> KeyMetadataService.viewKeyDetails(ctx);
                default -> { }
            }
        });
    }
}
