/*
 * Shows the Encryption & Decryption submenu through HandlerMenu. Each numbered pick builds a new
 * workflow and runs it with the same session context, and the menu helper receives the labels in
 * the order of the case numbers.
 */
package co.alvovio.ankasecure.core.cli.interactive.handlers;

import co.alvovio.ankasecure.core.cli.interactive.workflows.DecryptWorkflow;
import co.alvovio.ankasecure.core.cli.interactive.workflows.EncryptWorkflow;
import co.alvovio.ankasecure.core.cli.interactive.workflows.ReencryptWorkflow;
import co.alvovio.ankasecure.core.cli.interactive.workflows.SessionContext;

import java.util.List;

/**
 * Main menu 4, Encryption &amp; Decryption of small files. The SDK picks compact or streaming
 * from the input itself.
 */
public class EncryptionHandler {

    public void showMenu(SessionContext ctx) {
        HandlerMenu.show(ctx, "Encryption & Decryption",
                List.of("Encrypt File", "Decrypt File", "Re-encrypt File (Key Rotation)"), choice -> {
                    switch (choice) {
                        case 1 -> new EncryptWorkflow().execute(ctx);
                        case 2 -> new DecryptWorkflow().execute(ctx);
                        // Only the re-encrypt workflow takes a constructor argument, here false. A
                        // number outside 1 to 3 does nothing.
                        case 3 -> new ReencryptWorkflow(false).execute(ctx);
                        default -> { }
                    }
                });
    }
}
