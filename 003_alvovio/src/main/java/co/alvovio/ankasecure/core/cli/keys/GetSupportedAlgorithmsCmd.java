/*
 * Turns the command-line filter options into an AlgorithmFilter, asks the SDK for the matching
 * algorithms, and prints the result. picocli fills the option fields before business runs.
 * business builds the filter and fetches the list. It then does one of three things: prints only a
 * count, prints a no-match message followed by the filters in force, or dispatches on the chosen
 * format to JSON, an aligned table or one block per algorithm. The filter is built once and used
 * both for the request and for echoing active filters, so what is shown matches what was sent.
 */
package co.alvovio.ankasecure.core.cli.keys;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.interactive.util.JsonUtil;
import co.alvovio.ankasecure.core.cli.util.EnumVocabulary;
import co.alvovio.ankasecure.core.cli.util.OutputFormat;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.AlgorithmFilter;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.CompositeMode;

import com.google.gson.Gson;

import java.util.List;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Retrieves supported algorithms with optional server-side filtering. All filter
 * parameters are optional.
 *
 */
@Command(name = "get-supported-algorithms", mixinStandardHelpOptions = true, description = "Retrieve supported algorithms with optional server-side filtering")
public final class GetSupportedAlgorithmsCmd extends BaseCmd {

    /**
     * With split set, one argument such as ML-KEM,RSA yields two entries. The list stays null when
     * the option is absent, which buildFilter treats as no key type criterion.
     */
    @Option(names = "--kty", split = ",", description = "Filter by key type(s): ML-KEM, ML-DSA, RSA, EC, oct, etc., or COMPOSITE for every hybrid pairing.")
    private List<String> ktyFilter;

    @Option(names = "--alg", split = ",", description = "Filter by algorithm(s): ML-KEM-768, RSA-4096, AES-GCM-256, etc.")
    private List<String> algFilter;

    @Option(names = "--category", converter = EnumVocabulary.CategoryConverter.class, completionCandidates = EnumVocabulary.CategoryCandidates.class,
            description = "Filter by category: ${COMPLETION-CANDIDATES}.")
    private AlgorithmInfo.Category categoryFilter;

    @Option(names = "--status", converter = EnumVocabulary.AlgorithmStatusConverter.class, completionCandidates = EnumVocabulary.AlgorithmStatusCandidates.class,
            description = "Filter by status: ${COMPLETION-CANDIDATES}.")
    private AlgorithmInfo.Status statusFilter;

    @Option(names = "--key-ops", split = ",", description = "Filter by required operations: encrypt, decrypt, sign, verify")
    private List<String> keyOpsFilter;

    /**
     * When an exact level is given, buildFilter ignores the min and max options below, so
     * --security-level 3 --min-security-level 5 sends only level 3.
     */
    @Option(names = "--security-level", description = "Filter by exact NIST security level: 1, 3, or 5")
    private Integer securityLevelFilter;

    @Option(names = "--min-security-level", description = "Filter by minimum NIST security level: 1, 3, or 5")
    private Integer minSecurityLevelFilter;

    @Option(names = "--max-security-level", description = "Filter by maximum NIST security level: 1, 3, or 5")
    private Integer maxSecurityLevelFilter;

    @Option(names = "--standards", split = ",", description = "Filter by required standards: NIST, BSI, ANSSI, ENISA, ISO, etc.")
    private List<String> standardsFilter;

    /**
     * Each comma-separated item goes through the converter separately, so one argument can name
     * several constructions.
     */
    @Option(names = "--composite-mode", split = ",", converter = EnumVocabulary.CompositeModeConverter.class, completionCandidates = EnumVocabulary.CompositeModeCandidates.class,
            description = "Filter by composite construction(s): ${COMPLETION-CANDIDATES}.")
    private List<CompositeMode> compositeModeFilter;

    /**
     * Defaults to TABLE, so business always has a format to switch on when --format is omitted.
     */
    @Option(names = "--format", converter = EnumVocabulary.OutputFormatConverter.class, completionCandidates = EnumVocabulary.OutputFormatCandidates.class,
            description = "Output format: ${COMPLETION-CANDIDATES} (default: ${DEFAULT-VALUE}).")
    private OutputFormat outputFormat = OutputFormat.TABLE;

    /**
     * When set, business prints only the size of the returned list and skips both the empty-result
     * message and the formatted output.
     */
    @Option(names = "--count", description = "Show only the count of matching algorithms")
    private boolean countOnly;

    @Override
    public String commandName() {
        return "get-supported-algorithms";
    }

    @Override
    public void business() throws AnkaSecureSdkException {
        AlgorithmFilter filter = buildFilter();

        List<AlgorithmInfo> algorithms = ctx().sdk.getSupportedAlgorithms(filter);

        // The count path returns before the empty check, so zero matches print as Matching
        // algorithms: 0 rather than the no-match message.
        if (countOnly) {
            System.out.println("Matching algorithms: " + algorithms.size());
            return;
        }

        if (algorithms == null || algorithms.isEmpty()) {
            System.out.println("No algorithms match the specified filters.");

            // Listing the filters here helps explain an empty result; with no options set, only
            // the message is printed.
            if (filter != null && filter.hasFilters()) {
                printActiveFilters(filter);
            }
            return;
        }

        System.out.println("Found " + algorithms.size() + " matching algorithm(s):");

        // Each case writes below the Found line, so JSON output follows a plain text line on
        // standard output.
        switch (outputFormat) {
            case JSON -> printJson(algorithms);
            case TABLE -> printTable(algorithms);
            case DETAILED -> printDetailed(algorithms);
        }
    }

    private AlgorithmFilter buildFilter() {
        AlgorithmFilter.Builder builder = AlgorithmFilter.builder();

        // Each option is added to the builder only when present and non-empty, so an invocation
        // without options builds a filter carrying no criteria.
        if (ktyFilter != null && !ktyFilter.isEmpty()) {
            builder.withKty(ktyFilter.toArray(String[]::new));
        }

        if (algFilter != null && !algFilter.isEmpty()) {
            builder.withAlg(algFilter.toArray(String[]::new));
        }

        if (categoryFilter != null) {
            builder.withCategory(categoryFilter);
        }

        if (statusFilter != null) {
            builder.withStatus(statusFilter);
        }

        if (compositeModeFilter != null && !compositeModeFilter.isEmpty()) {
            builder.withCompositeMode(compositeModeFilter.toArray(CompositeMode[]::new));
        }

        if (keyOpsFilter != null && !keyOpsFilter.isEmpty()) {
            builder.withKeyOps(keyOpsFilter.toArray(String[]::new));
        }

        // The exact level takes precedence. Min and max are consulted only when no exact level was
        // given, and either may be set alone to make an open-ended range.
        if (securityLevelFilter != null) {
            builder.withSecurityLevel(securityLevelFilter);
        } else {
            if (minSecurityLevelFilter != null) {
                builder.withMinSecurityLevel(minSecurityLevelFilter);
            }
            if (maxSecurityLevelFilter != null) {
                builder.withMaxSecurityLevel(maxSecurityLevelFilter);
            }
        }

        if (standardsFilter != null && !standardsFilter.isEmpty()) {
            builder.withStandards(standardsFilter.toArray(String[]::new));
        }

        return builder.build();
    }

    /**
     * Reads the criteria back from the built filter, not from the option fields, and prints one
     * indented line per criterion that is set. List-valued criteria are joined with commas.
     */
    private void printActiveFilters(AlgorithmFilter filter) {
        System.out.println("\nActive filters:");
        if (filter.getCategory() != null) {
            System.out.println("  Category: " + filter.getCategory());
        }
        if (filter.getStatus() != null) {
            System.out.println("  Status: " + filter.getStatus());
        }
        if (filter.getMinSecurityLevel() != null) {
            System.out.println("  Min Security Level: " + filter.getMinSecurityLevel());
        }
        if (filter.getMaxSecurityLevel() != null) {
            System.out.println("  Max Security Level: " + filter.getMaxSecurityLevel());
        }
        if (filter.getKeyOps() != null) {
            System.out.println("  Key Operations: " + String.join(", ", filter.getKeyOps()));
        }
        if (filter.getStandards() != null) {
            System.out.println("  Standards: " + String.join(", ", filter.getStandards()));
        }
        if (filter.getKty() != null) {
            System.out.println("  Key Types: " + String.join(", ", filter.getKty()));
        }
        if (filter.getAlg() != null) {
            System.out.println("  Algorithms: " + String.join(", ", filter.getAlg()));
        }
        if (filter.getCompositeMode() != null) {
            System.out.println("  Composite Modes: " + String.join(", ", filter.getCompositeMode()));
        }
    }

    private void printJson(List<AlgorithmInfo> algorithms) {
        Gson gson = JsonUtil.createGson();
        System.out.println(gson.toJson(algorithms));
    }

    private void printTable(List<AlgorithmInfo> algorithms) {
        System.out.println();
        // printf pads each value to its column width but does not cut longer ones, so an algorithm
        // name over 20 characters pushes the later columns to the right.
        System.out.printf("%-20s %-12s %-14s %-8s %-12s %-15s%n", "Algorithm", "Key Type", "Category",
                "Level", "Status", "Composite");
        System.out.println("-".repeat(85));

        for (AlgorithmInfo alg : algorithms) {
            String compositeModes = getCompositeModeAbbreviation(alg);

            // A missing category, level or status prints as N/A, so every row keeps six columns.
            System.out.printf("%-20s %-12s %-14s %-8s %-12s %-15s%n", alg.getAlg(), alg.getKty(),
                    alg.getCategory() != null ? alg.getCategory() : "N/A",
                    alg.getSecurityLevel() != null ? alg.getSecurityLevel() : "N/A",
                    alg.getStatus() != null ? alg.getStatus() : "N/A", compositeModes);
        }
    }

    private String getCompositeModeAbbreviation(AlgorithmInfo alg) {
        CompositeMode mode = alg.getCompositeMode();
        if (mode == null) {
            return "(none)";
        }
        // The switch expression has no default, so these cases cover every CompositeMode constant;
        // a null mode is handled before it as (none).
        return switch (mode) {
            case COMPOSITE_KEM_COMBINE -> "HYB-KEM";
            case COMPOSITE_SIGNATURE -> "HYB-SIG";
            case UNKNOWN -> "unknown";
        };
    }

    private void printDetailed(List<AlgorithmInfo> algorithms) {
        for (AlgorithmInfo alg : algorithms) {
            System.out.println("--------------------------------------------------");
            System.out.println("Key Type       : " + alg.getKty());
            System.out.println("Algorithm      : " + alg.getAlg());
            // An absent category or status prints UNKNOWN here, while the table view prints N/A
            // for the same case.
            System.out.println("Category       : "
                    + (alg.getCategory() != null ? alg.getCategory() : "UNKNOWN"));
            System.out.println("Key Operations : " + String.join(", ", alg.getKeyOps()));
            System.out.println("Status         : "
                    + (alg.getStatus() != null ? alg.getStatus() : "UNKNOWN"));
            System.out.println("Sunset Date    : "
                    + (alg.getSunsetDate() != null ? alg.getSunsetDate() : "N/A"));
            System.out.println("Advisory       : "
                    + (alg.getAdvisory() != null ? alg.getAdvisory() : "None"));
            System.out.println("Security Level : "
                    + (alg.getSecurityLevel() != null ? alg.getSecurityLevel() : "N/A"));
            // An empty standards list prints None instead of the empty string the join would give.
            System.out.println("Standards      : "
                    + (alg.getStandards().isEmpty() ? "None" : String.join(", ", alg.getStandards())));

            // Non-composite algorithms still get a Composite Mode line, so every block has the
            // same field layout. The full enum name is shown instead of the table's abbreviation.
            if (alg.getCompositeMode() != null) {
                System.out.println("Composite Mode : " + alg.getCompositeMode().name());
            } else {
                System.out.println("Composite Mode : (not composite)");
            }
        }
        // The closing rule after the loop completes the frame, since each block prints only its
        // leading separator.
        System.out.println("--------------------------------------------------");
    }
}
