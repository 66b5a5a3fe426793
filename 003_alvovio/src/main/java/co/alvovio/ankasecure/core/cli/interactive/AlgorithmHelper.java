/*
 * Loads the service's supported algorithm list once into a static cache and shows it in the
 * interactive terminal in three ways: a numbered picker grouped by family, a per-algorithm detail
 * view and a paginated table. The richer filtered listing is handed to a wizard. Every fetching
 * method goes through getSupportedAlgorithms, so the list is fetched at most once until clearCache
 * resets it, and later calls reuse it whichever SDK they pass. The interactive methods catch SDK
 * failures, show them as an error status, and turn them into a null result or an early return.
 */
package co.alvovio.ankasecure.core.cli.interactive;

import co.alvovio.ankasecure.cli.common.interactive.InputReader;
import co.alvovio.ankasecure.cli.common.interactive.TableFormatter;
import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.util.SdkErrorHandler;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for algorithm-related operations in interactive CLI.
 */
public class AlgorithmHelper {

    /**
     * Shared by all callers for the life of the class, and null means not yet fetched. The
     * filtering below builds new lists rather than changing this one.
     */
    private static List<AlgorithmInfo> cachedAlgorithms = null;

    /**
     * Gets all supported algorithms from the service (cached after first call).
     */
    public static List<AlgorithmInfo> getSupportedAlgorithms(AuthenticatedSdk sdk)
            throws AnkaSecureSdkException {
        // Only a successful fetch fills the cache; if the SDK call throws, the field stays null
        // and the next call tries again. Once the cache is filled, the sdk argument is no longer
        // used.
        if (cachedAlgorithms == null) {
            cachedAlgorithms = sdk.getSupportedAlgorithms();
        }
        return cachedAlgorithms;
    }

    /**
     * Clears the cached algorithms list.
     */
    public static void clearCache() {
        // The next getSupportedAlgorithms call will fetch from the service again.
        cachedAlgorithms = null;
    }

    /**
     * Fetches, filters, and interactively selects an algorithm.
     *
     * @param sdk The authenticated SDK
     * @param category Pre-filter by category name (case-insensitive), or null for all
     * @param input Input reader for user interaction
     * @return Selected algorithm name, or null if cancelled
     */
    public static String selectAlgorithmInteractive(AuthenticatedSdk sdk, String category, InputReader input) {
        try {
            // Step 1: Fetch algorithms
            List<AlgorithmInfo> algorithms = getSupportedAlgorithms(sdk);

            // Step 2: Filter by category if specified
            if (category != null && !category.isEmpty()) {
                // Compares against the category enum's string form, ignoring case, so
                // "post_quantum" selects POST_QUANTUM; algorithms with no category are dropped.
                // The result is a new list, so the cached list is not narrowed.
                algorithms = algorithms.stream()
                        .filter(alg -> alg.getCategory() != null &&
                                category.equalsIgnoreCase(alg.getCategory().toString()))
                        .collect(java.util.stream.Collectors.toList());
            }

            // Reached when the filter leaves nothing or the service returned an empty list; the
            // caller gets null, the same result as a cancel.
            if (algorithms.isEmpty()) {
                TerminalUtils.printStatus("No algorithms found for category: " + category, TerminalUtils.StatusIcon.WARNING);
                return null;
            }

            // Step 3: Group by type for display
            Map<String, List<AlgorithmInfo>> grouped = groupAlgorithmsByType(algorithms);

            // Step 4: Build display
            TerminalUtils.clearScreen();
            TerminalUtils.println();
            TerminalUtils.printHeader("Select Algorithm");
            TerminalUtils.println();

            // Numbers run on across groups starting at 1, and the map records which algorithm name
            // each number was printed against, so the answer can be translated back after the
            // loop.
            int index = 1;
            Map<Integer, String> indexToAlg = new HashMap<>();

            // The grouping map is a HashMap, so the order of groups on screen, and with it the
            // numbering, is not fixed between runs.
            for (Map.Entry<String, List<AlgorithmInfo>> entry : grouped.entrySet()) {
                String groupName = entry.getKey();
                List<AlgorithmInfo> groupAlgs = entry.getValue();

                TerminalUtils.println();
                TerminalUtils.printStyled("─── " + groupName + " ───", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
                TerminalUtils.println();

                for (AlgorithmInfo alg : groupAlgs) {
                    String display = String.format("  %d. %s (%s)",
                            index,
                            alg.getAlg(),
                            alg.getKty());

                    if (alg.getSecurityLevel() != null) {
                        display += " - " + alg.getSecurityLevel();
                    }

                    TerminalUtils.println(display);
                    indexToAlg.put(index, alg.getAlg());
                    index++;
                }
            }

            TerminalUtils.println();
            TerminalUtils.println("  0. Cancel");
            TerminalUtils.println();
            TerminalUtils.printSeparator();
            TerminalUtils.println();

            // Step 5: Select with cancel support
            Integer choice = input.readIntWithCancel("Select algorithm ('cancel'=back): ", 0, index - 1);

            // The prompt accepted 0 to index - 1 because index had already moved past the last
            // entry: with three algorithms index ends at 4, so answers run from 0 to 3. A null
            // (cancel) or 0 returns null, and any other number is looked up in indexToAlg.
            if (choice == null || choice == 0) {
                return null;
            }

            return indexToAlg.get(choice);

        } catch (AnkaSecureSdkException e) {
            // A fetch failure becomes an error status and a null return, so callers see the same
            // result as a cancel.
            TerminalUtils.printStatus("Error fetching algorithms: " + SdkErrorHandler.extractMessage(e), TerminalUtils.StatusIcon.ERROR);
            return null;
        }
    }

    /**
     * Filters algorithms by key type.
     */
    public static List<AlgorithmInfo> filterByKeyType(List<AlgorithmInfo> algorithms, String kty) {
        // Keeps entries whose key type matches exactly, ignoring case, so "rsa" keeps entries with
        // kty "RSA"; entries with a null kty are left out. Returns a new list and leaves the input
        // list unchanged.
        return algorithms.stream()
                .filter(alg -> kty.equalsIgnoreCase(alg.getKty()))
                .collect(java.util.stream.Collectors.toList());
    }

    /**
     * Displays algorithm details.
     */
    public static void displayAlgorithmDetails(AlgorithmInfo alg) {
        // A null argument, for example from a lookup that found nothing, prints an error and
        // nothing else.
        if (alg == null) {
            TerminalUtils.printStatus("Algorithm not found", TerminalUtils.StatusIcon.ERROR);
            return;
        }

        TerminalUtils.println();
        TerminalUtils.printHeader("Algorithm Details");
        TerminalUtils.println();
        TerminalUtils.println("  Algorithm: " + alg.getAlg());
        TerminalUtils.println("  Key Type: " + alg.getKty());
        // Missing optional fields print a placeholder, N/A or UNKNOWN, instead of the word null.
        TerminalUtils.println("  Category: " + (alg.getCategory() != null ? alg.getCategory() : "N/A"));
        TerminalUtils.println("  Security Level: " + (alg.getSecurityLevel() != null ? alg.getSecurityLevel() : "N/A"));
        TerminalUtils.println("  Status: " + (alg.getStatus() != null ? alg.getStatus() : "UNKNOWN"));

        // The operation and standard lists, the sunset date and the advisory are printed only when
        // present; empty lists and an empty advisory are skipped.
        if (alg.getKeyOps() != null && !alg.getKeyOps().isEmpty()) {
            TerminalUtils.println("  Key Operations: " + String.join(", ", alg.getKeyOps()));
        }

        if (alg.getStandards() != null && !alg.getStandards().isEmpty()) {
            TerminalUtils.println("  Standards: " + String.join(", ", alg.getStandards()));
        }

        if (alg.getSunsetDate() != null) {
            TerminalUtils.println("  Sunset Date: " + alg.getSunsetDate());
        }

        if (alg.getAdvisory() != null && !alg.getAdvisory().isEmpty()) {
            TerminalUtils.println();
            TerminalUtils.printStatus("Advisory: " + alg.getAdvisory(), TerminalUtils.StatusIcon.WARNING);
        }

        // Show composite mode info
        if (alg.getCompositeMode() != null) {
            // A non-null composite mode marks a pre-combined hybrid algorithm and its enum name is
            // shown; otherwise the algorithm is labelled as simple.
            TerminalUtils.println();
            TerminalUtils.println("  Composite Mode: " + alg.getCompositeMode().name());
            TerminalUtils.println("  Note: Pre-combined hybrid algorithm (server-validated)");
        } else {
            TerminalUtils.println();
            TerminalUtils.println("  Composite: No (simple algorithm)");
        }

        TerminalUtils.println();
        TerminalUtils.printSeparator();
        TerminalUtils.println();
    }

    /**
     * Displays all supported algorithms with advanced filtering.
     */
    public static void displayAllAlgorithms(AuthenticatedSdk sdk, InputReader input) {
        // Hands the whole interactive filtering session to the wizard.
        AlgorithmFilterWizard wizard = new AlgorithmFilterWizard(sdk, input);
        wizard.start();
    }

    /**
     * Simple algorithm listing as a paginated table.
     */
    public static void displayAllAlgorithmsSimple(AuthenticatedSdk sdk, InputReader input) {
        try {
            List<AlgorithmInfo> algorithms = getSupportedAlgorithms(sdk);

            if (algorithms.isEmpty()) {
                TerminalUtils.printStatus("No algorithms found", TerminalUtils.StatusIcon.INFO);
                return;
            }

            // Five column headers; the values added to each row below follow the same order, with
            // N/A or UNKNOWN in place of a missing category, security level or status.
            TableFormatter table = new TableFormatter(
                    List.of("Algorithm", "Type", "Category", "Security", "Status"),
                    15
            );

            for (AlgorithmInfo alg : algorithms) {
                table.addRow(
                        alg.getAlg(),
                        alg.getKty(),
                        alg.getCategory() != null ? alg.getCategory().toString() : "N/A",
                        alg.getSecurityLevel() != null ? String.valueOf(alg.getSecurityLevel()) : "N/A",
                        alg.getStatus() != null ? alg.getStatus().toString() : "UNKNOWN"
                );
            }

            // Paging is driven through the input reader, so the user steps through the pages
            // interactively.
            table.printWithPagination(input);

        } catch (AnkaSecureSdkException e) {
            TerminalUtils.printStatus("Error fetching algorithms: " + SdkErrorHandler.extractMessage(e), TerminalUtils.StatusIcon.ERROR);
        }
    }

    /**
     * Groups algorithms by category for display.
     */
    private static Map<String, List<AlgorithmInfo>> groupAlgorithmsByType(List<AlgorithmInfo> algorithms) {
        // Keys are the display labels from getCategoryDisplay, and algorithms keep their list
        // order inside each group.
        Map<String, List<AlgorithmInfo>> grouped = new HashMap<>();

        for (AlgorithmInfo alg : algorithms) {
            String group = getCategoryDisplay(alg);
            grouped.computeIfAbsent(group, k -> new ArrayList<>()).add(alg);
        }

        return grouped;
    }

    /**
     * Gets user-friendly category display name.
     */
    private static String getCategoryDisplay(AlgorithmInfo alg) {
        // A null category gives "Unknown", while the UNKNOWN enum value gives lowercase "unknown",
        // so the two land in separate groups.
        if (alg.getCategory() == null) {
            return "Unknown";
        }

        AlgorithmInfo.Category category = alg.getCategory();
        String kty = alg.getKty();

        if (category == AlgorithmInfo.Category.UNKNOWN) {
            return "unknown";
        }

        // POST_QUANTUM category
        if (category == AlgorithmInfo.Category.POST_QUANTUM) {
            // Distinguish by KTY
            if (kty.contains("ML-KEM") || kty.contains("KYBER")) {
                // The substring tests on kty are case-sensitive and run in order, so the first
                // family found wins. For example, POST_QUANTUM with kty "ML-KEM" gets the ML-KEM
                // encryption label, and an unmatched kty such as "XYZ" becomes "Post-Quantum
                // (XYZ)".
                return "Post-Quantum Encryption (ML-KEM)";
            } else if (kty.contains("ML-DSA") || kty.contains("DILITHIUM")) {
                return "Post-Quantum Signatures (ML-DSA)";
            } else if (kty.contains("SLH-DSA") || kty.contains("SPHINCS")) {
                return "Post-Quantum Signatures (SLH-DSA)";
            } else if (kty.contains("FALCON")) {
                return "Post-Quantum Signatures (FALCON)";
            } else {
                return "Post-Quantum (" + kty + ")";
            }
        }

        // CLASSICAL category
        if (category == AlgorithmInfo.Category.CLASSICAL) {
            // RSA is tested before the curve and symmetric families; "oct" must match exactly,
            // while the others are substring tests, so a kty of "EC" or "ECDSA" gets the
            // elliptic-curve label.
            if (kty.contains("RSA")) {
                return "Classical (RSA)";
            } else if (kty.contains("EC") || kty.contains("ECDSA")) {
                return "Classical (Elliptic Curve)";
            } else if (kty.equals("oct") || kty.contains("AES") || kty.contains("ChaCha")) {
                return "Classical (Symmetric)";
            } else {
                return "Classical (" + kty + ")";
            }
        }

        // Any other category uses its enum string as the group label.
        return category.toString();
    }
}
