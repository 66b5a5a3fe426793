package co.alvovio.ankasecure.cli.common.interactive;

/** Step headers for the multi-step interactive wizards. */
public final class WizardHelper {

    private WizardHelper() {
    }

    /** Prints e.g. {@code Step 2 of 5: Public key} as a styled heading. */
    public static void displayStepHeader(int step, int total, String title) {
        TerminalUtils.println();
        TerminalUtils.printStyled("Step " + step + " of " + total + ": " + title,
                TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.printSeparator();
    }
}
