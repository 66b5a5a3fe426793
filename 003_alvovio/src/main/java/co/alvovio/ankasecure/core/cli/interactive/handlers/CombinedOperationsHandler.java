/*
 * Shows the Combined Operations submenu through HandlerMenu and runs the chosen workflow with the
 * shared session context: 1 signs then encrypts, and 2 decrypts then verifies.
 */
package co.alvovio.ankasecure.core.cli.interactive.handlers;

import co.alvovio.ankasecure.core.cli.interactive.workflows.DecryptVerifyWorkflow;
import co.alvovio.ankasecure.core.cli.interactive.workflows.SessionContext;
import co.alvovio.ankasecure.core.cli.interactive.workflows.SignEncryptWorkflow;

import java.util.List;

/**
 * Main menu 6, Combined Operations: sign then encrypt a small file, and its reverse, decrypt then
 * verify.
 */
public class CombinedOperationsHandler {

    public void showMenu(SessionContext ctx) {
        HandlerMenu.show(ctx, "Combined Operations",
                List.of("Sign + Encrypt File", "Decrypt + Verify File"), choice -> {
                    switch (choice) {
                        // Each pick builds a fresh workflow, passing false to its constructor, and
                        // runs it on ctx. Any other number falls to the empty default branch.
                        case 1 -> new SignEncryptWorkflow(false).execute(ctx);
                        case 2 -> new DecryptVerifyWorkflow(false).execute(ctx);
                        default -> { }
                    }
                });
    }
}
