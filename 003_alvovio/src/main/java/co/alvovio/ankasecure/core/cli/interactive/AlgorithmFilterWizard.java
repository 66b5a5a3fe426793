/*
 * Interactive browser over the supported algorithms. start loads the list once, then loops on a
 * three-way menu. Each choice yields either the whole list or a filtered copy, which browse shows
 * as a numbered table followed by a details prompt. The filter helpers return null when their
 * prompt is cancelled, and start treats that as showing the menu again, not as an empty result.
 * Only the load can fail with an SDK error; the error is reported and start returns without
 * showing the menu.
 */
package co.alvovio.ankasecure.core.cli.interactive;

import co.alvovio.ankasecure.cli.common.interactive.InputReader;
import co.alvovio.ankasecure.cli.common.interactive.TableFormatter;
import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.util.SdkErrorHandler;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;

import java.util.List;
import java.util.Objects;

/**
 * Browses the supported algorithms: all of them, or those of one category (Hybrid, Post-Quantum,
 * Classical) or one key type, as a numbered table whose entries can be opened for details. The
 * list comes from {@link AlgorithmHelper}'s cache, so a filter costs no server call.
 */
public class AlgorithmFilterWizard {

    /**
     * The SDK is used only for the initial load; input drives every prompt.
     */
    private final AuthenticatedSdk sdk;
    private final InputReader input;

    public AlgorithmFilterWizard(AuthenticatedSdk sdk, InputReader input) {
        this.sdk = sdk;
        this.input = input;
    }

    public void start() {
        List<AlgorithmInfo> all;
        try {
            // The list is loaded before the loop, so every filter works on the same list without
            // loading it again.
            all = AlgorithmHelper.getSupportedAlgorithms(sdk);
        } catch (AnkaSecureSdkException e) {
            // The error text comes from SdkErrorHandler, and the user must press Enter before the
            // wizard returns.
            TerminalUtils.printStatus("Error fetching algorithms: " + SdkErrorHandler.extractMessage(e),
                    TerminalUtils.StatusIcon.ERROR);
            input.pressEnterToContinue();
            return;
        }

        while (true) {
            TerminalUtils.clearScreen();
            TerminalUtils.println();
            TerminalUtils.printHeader("Supported Algorithms");
            TerminalUtils.println();
            TerminalUtils.println("  " + all.size() + " algorithms available.");
            TerminalUtils.println();
            TerminalUtils.println("  1. Show all");
            TerminalUtils.println("  2. Filter by category (Hybrid/Post-Quantum/Classical)");
            TerminalUtils.println("  3. Filter by key type");
            TerminalUtils.println();
            TerminalUtils.println("  0. Back");
            TerminalUtils.println();
            TerminalUtils.printSeparator();

            Integer choice = input.readIntWithCancel("Select option [0-3]: ", 0, 3);
            // A cancelled prompt (null) and 0 both leave the wizard.
            if (choice == null || choice == 0) {
                return;
            }
            List<AlgorithmInfo> shown = switch (choice) {
                case 2 -> byCategory(all);
                case 3 -> byKeyType(all);
                // With 0 and null returned above, the default branch serves choice 1, Show all.
                default -> all;
            };
            // null: the filter prompt was cancelled, so the filter menu is shown again.
            if (shown != null) {
                browse(shown);
            }
        }
    }

    private List<AlgorithmInfo> byCategory(List<AlgorithmInfo> all) {
        // The array order fixes the menu numbers: 1 is Hybrid, 2 Post-Quantum and 3 Classical.
        AlgorithmInfo.Category[] categories = {
                AlgorithmInfo.Category.HYBRID, AlgorithmInfo.Category.POST_QUANTUM, AlgorithmInfo.Category.CLASSICAL};
        TerminalUtils.println();
        for (int i = 0; i < categories.length; i++) {
            TerminalUtils.println("  " + (i + 1) + ". " + categories[i]);
        }
        Integer pick = input.readIntWithCancel("Category [1-" + categories.length + "]: ", 1, categories.length);
        if (pick == null) {
            return null;
        }
        // Example: pick 2 maps to index 1, which is POST_QUANTUM.
        AlgorithmInfo.Category category = categories[pick - 1];
        // Enum values are compared by identity, so an algorithm with a null category never matches
        // any pick.
        return all.stream().filter(a -> a.getCategory() == category).toList();
    }

    private List<AlgorithmInfo> byKeyType(List<AlgorithmInfo> all) {
        // The distinct key types in the list, sorted and with null kty skipped, are only a hint;
        // the user may type any value.
        List<String> types = all.stream().map(AlgorithmInfo::getKty).filter(Objects::nonNull).distinct().sorted().toList();
        TerminalUtils.println();
        TerminalUtils.println("  Key types: " + String.join(", ", types));
        String kty = input.readNonEmptyWithCancel("Key type: ");
        // The typed value goes to filterByKeyType as entered. A cancelled prompt returns null,
        // which sends the user back to the menu.
        return kty == null ? null : AlgorithmHelper.filterByKeyType(all, kty);
    }

    /** The numbered table, then details of the chosen entries until Enter or cancel. */
    private void browse(List<AlgorithmInfo> algorithms) {
        TerminalUtils.clearScreen();
        TerminalUtils.println();
        // An empty result shows a notice instead of an empty table, then returns to the menu.
        if (algorithms.isEmpty()) {
            TerminalUtils.printStatus("No algorithms match this filter.", TerminalUtils.StatusIcon.INFO);
            input.pressEnterToContinue();
            return;
        }
        // Each row has six cells. A null category or security level prints as N/A and a null
        // status as UNKNOWN, while alg and kty are passed unchanged.
        TableFormatter table = new TableFormatter(
                List.of("#", "Algorithm", "Type", "Category", "Security", "Status"), 20);
        for (int i = 0; i < algorithms.size(); i++) {
            AlgorithmInfo alg = algorithms.get(i);
            table.addRow(
                    String.valueOf(i + 1),
                    alg.getAlg(),
                    alg.getKty(),
                    alg.getCategory() != null ? alg.getCategory().toString() : "N/A",
                    alg.getSecurityLevel() != null ? String.valueOf(alg.getSecurityLevel()) : "N/A",
                    alg.getStatus() != null ? alg.getStatus().toString() : "UNKNOWN");
        }
        table.printWithPagination(input);
        TerminalUtils.println();
        TerminalUtils.println("  " + algorithms.size() + " algorithm(s).");

        while (true) {
            TerminalUtils.println();
            // The prompt offers Enter as back. Both 0 and null return. Example: entering 3 opens
            // algorithms.get(2).
            Integer pick = input.readIntWithCancel("Details of # [1-" + algorithms.size() + ", Enter=back]: ",
                    0, algorithms.size(), 0);
            if (pick == null || pick == 0) {
                return;
            }
            // Details print below the table, and the loop asks again until the user goes back.
            AlgorithmHelper.displayAlgorithmDetails(algorithms.get(pick - 1));
        }
    }
}
