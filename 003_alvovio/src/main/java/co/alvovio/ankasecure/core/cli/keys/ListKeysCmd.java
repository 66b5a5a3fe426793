/*
 * Fetches key metadata through the SDK and prints it as JSON, an aligned table or numbered blocks.
 * business first validates --limit and builds one KeyFilters value from the options, then takes
 * one of two paths. With a limit, it requests pages itself until enough keys are gathered and
 * records the server's total. Without one, it asks the SDK for every matching key and reports
 * result sets that are too large instead of listing them. After fetching, it echoes any active
 * filters, prints either a total or a truncation note, and dispatches on the format. The table and
 * detailed views share the usage and origin helpers, so their counts and markers agree.
 */
package co.alvovio.ankasecure.core.cli.keys;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.interactive.util.JsonUtil;
import co.alvovio.ankasecure.core.cli.util.EnumVocabulary;
import co.alvovio.ankasecure.core.cli.util.KeyStatusFlag;
import co.alvovio.ankasecure.core.cli.util.OutputFormat;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.PaginationCeilingExceededException;
import co.alvovio.ankasecure.sdk.model.KeyFilters;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.KeyOrigin;
import co.alvovio.ankasecure.sdk.model.KeyPage;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine.Command;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Spec;

/**
 * Lists all keys (metadata only) currently stored on the server. Optionally filters by origin,
 * restricted status, key type, or lifecycle status.
 *
 */
@Command(name = "list-keys", mixinStandardHelpOptions = true, description = "List all keys (metadata only) currently stored on the server with optional filtering")
public final class ListKeysCmd extends BaseCmd {

    @Option(names = "--format", converter = EnumVocabulary.OutputFormatConverter.class, completionCandidates = EnumVocabulary.OutputFormatCandidates.class,
            description = "Output format: ${COMPLETION-CANDIDATES} (default: ${DEFAULT-VALUE}).")
    private OutputFormat outputFormat = OutputFormat.TABLE;

    @Option(names = "--origin", converter = EnumVocabulary.KeyOriginConverter.class, completionCandidates = EnumVocabulary.KeyOriginCandidates.class,
            description = "Filter by key origin: ${COMPLETION-CANDIDATES}.")
    private KeyOrigin origin;

    /**
     * Boxed so that leaving the option off gives null, which is distinct from false; only a
     * non-null value appears under Active Filters.
     */
    @Option(names = "--restricted", description = "Filter by restriction status: true (restricted only), false (unrestricted only)")
    private Boolean restricted;

    @Option(names = "--kty", description = "Filter by key type: RSA, ML-KEM, ML-DSA, EC, oct, etc., "
        + "or COMPOSITE for every hybrid pairing.")
    private String kty;

    @Option(names = "--status", converter = KeyStatusFlag.Converter.class, completionCandidates = KeyStatusFlag.Candidates.class,
            description = "Filter by lifecycle status: ${COMPLETION-CANDIDATES}. "
                    + "Case is normalised, so the value a key listing shows can be typed back verbatim.")
    private String status;

    /**
     * Null means no limit and selects the listAllKeys path in business. A value below 1 is
     * rejected there before any request is made.
     */
    @Option(names = "--limit", paramLabel = "N",
            description = "Maximum number of keys to return. Fetching stops once N keys are collected; "
                    + "a truncation note shows the total available. "
                    + "Without --limit ALL matching keys are returned via auto-pagination.")
    private Integer limit;

    /**
     * Injected by picocli; business needs it to build a ParameterException tied to this command
     * line.
     */
    @Spec
    private CommandSpec spec;

    /** Upper bound for the page size requested per call when --limit is given. */
    private static final int SERVER_PAGE_CAP = 200;

    @Override
    public String commandName() {
        return "list-keys";
    }

    @Override
    public void business() throws AnkaSecureSdkException {
        // Checked before any call, because a zero or negative limit would give a page size below
        // 1. Throwing ParameterException lets picocli report it as a usage error.
        if (limit != null && limit < 1) {
            throw new ParameterException(spec.commandLine(), "--limit must be >= 1");
        }

        // The origin enum is passed by its name, and every unset option goes in as null.
        KeyFilters filters = new KeyFilters(origin == null ? null : origin.name(), restricted, kty,
            status);

        List<KeyMetadata> keys;
        Long totalAvailable = null;
        if (limit != null) {
            // Page size is the limit capped at SERVER_PAGE_CAP: --limit 50 fetches one page of 50,
            // while --limit 450 fetches pages of 200.
            int size = Math.min(SERVER_PAGE_CAP, limit);
            ArrayList<KeyMetadata> collected = new ArrayList<>();
            // page is post-incremented inside the call, so requests go to pages 0, 1, 2 and so on.
            for (int page = 0;;) {
                KeyPage kp = ctx().sdk.listKeys(filters, page++, size);
                collected.addAll(kp.content());
                // Stops once enough keys are held, on the last page, or on an empty page. The
                // empty-page check ends the loop even if the server never marks a page as last.
                // With --limit 450, the third page brings the count to 600 and ends the loop.
                if (collected.size() >= limit || kp.last() || kp.content().isEmpty()) {
                    // The total is taken from the final page fetched, and it is what the
                    // truncation note compares against.
                    totalAvailable = kp.totalElements();
                    break;
                }
            }
            // Whole pages can overshoot the limit; clearing the tail view trims the list in place,
            // so 600 collected keys become 450.
            if (collected.size() > limit) {
                collected.subList(limit, collected.size()).clear();
            }
            keys = collected;
        } else {
            try {
                keys = ctx().sdk.listAllKeys(filters);
            } catch (PaginationCeilingExceededException e) {
                System.out.println("Too many keys to list at once: " + e.getTotalElements()
                        + " keys across " + e.getTotalPages() + " pages.");
                System.out.println("Use --limit N to fetch the first N keys, or narrow the filters.");
                return;
            }
        }

        // Filters are echoed before the empty check, so a filtered query with no matches still
        // shows what was asked for.
        if (origin != null || restricted != null || kty != null || status != null) {
            System.out.println("Active Filters:");
            if (origin != null) System.out.println("  Origin: " + origin);
            if (restricted != null) System.out.println("  Restricted: " + restricted);
            if (kty != null) System.out.println("  Key Type: " + kty);
            if (status != null) System.out.println("  Status: " + status);
            System.out.println();
        }

        if (keys == null || keys.isEmpty()) {
            System.out.println("No keys found.");
            return;
        }

        // totalAvailable is set only on the --limit path, so unlimited listings always print Total
        // Keys. A limited listing that received every key also prints Total Keys.
        if (totalAvailable != null && totalAvailable > keys.size()) {
            System.out.println("Showing first " + keys.size() + " of " + totalAvailable
                    + " keys (--limit " + limit + ")");
        } else {
            System.out.println("Total Keys: " + keys.size());
        }

        switch (outputFormat) {
            case JSON -> printJson(keys);
            case DETAILED -> printDetailed(keys);
            case TABLE -> printTable(keys);
        }
    }

    private void printJson(List<KeyMetadata> keys) {
        Gson gson = JsonUtil.createGson();
        System.out.println(gson.toJson(keys));
    }

    private void printTable(List<KeyMetadata> keys) {
        System.out.println();
        // Key ID and algorithm are truncated to their column widths so rows stay aligned; the
        // other columns are only padded.
        System.out.printf("%-30s %-12s %-25s %-12s %-10s %-15s%n", "Key ID", "Type", "Algorithm",
                "Origin", "Status", "Usage");
        System.out.println("-".repeat(110));

        for (KeyMetadata metadata : keys) {
            String algorithm = getAlgorithmString(metadata);
            String usage = getUsageString(metadata);
            String origin = getOriginString(metadata);

            System.out.printf("%-30s %-12s %-25s %-12s %-10s %-15s%n", truncate(metadata.getKid(), 30),
                    metadata.getKty(), truncate(algorithm, 25), origin,
                    metadata.getStatus() != null ? metadata.getStatus() : "N/A", usage);
        }
    }

    private void printDetailed(List<KeyMetadata> keys) {
        System.out.println();
        int index = 1;
        for (KeyMetadata metadata : keys) {
            System.out.println(index + ". " + metadata.getKid());
            System.out.println("   Type: " + metadata.getKty());

            // Composite keys print their algorithm without the key type suffix, plus composite
            // mode and KDF when present. Both branches print the origin with the same restricted
            // note.
            boolean isComposite = metadata.isComposite();

            if (!isComposite) {
                System.out.println("   Algorithm: " + metadata.getAlg() + " (" + metadata.getKty() + ")");
                if (metadata.getOrigin() != null) {
                    System.out.print("   Origin: " + metadata.getOrigin());
                    if (Boolean.TRUE.equals(metadata.getRestricted())) {
                        System.out.println(" (RESTRICTED: decrypt/verify only)");
                    } else {
                        System.out.println();
                    }
                }
            } else {
                System.out.println("   Algorithm: " + metadata.getAlg());
                System.out.println("   Type: " + metadata.getKty());
                if (metadata.getCompositeMode() != null) {
                    System.out.println("   Composite Mode: " + metadata.getCompositeMode().name());
                }
                if (metadata.getKdf() != null) {
                    System.out.println("   KDF: " + metadata.getKdf());
                }
                if (metadata.getOrigin() != null) {
                    System.out.print("   Origin: " + metadata.getOrigin());
                    if (Boolean.TRUE.equals(metadata.getRestricted())) {
                        System.out.println(" (RESTRICTED: decrypt/verify only)");
                    } else {
                        System.out.println();
                    }
                }
            }

            System.out.println("   Status: " + metadata.getStatus());
            if (metadata.getCreatedAt() != null) {
                System.out.println("   Created: " + metadata.getCreatedAt());
            }

            String usage = getUsageString(metadata);
            System.out.println("   Usage: " + usage);
            System.out.println();
            index++;
        }
    }

    /**
     * For any non-null metadata the first pattern matches, giving for example ML-KEM-768 (ML-KEM);
     * a null entry yields N/A.
     */
    private String getAlgorithmString(KeyMetadata metadata) {
        if (metadata instanceof KeyMetadata simple) {
            return simple.getAlg() + " (" + simple.getKty() + ")";
        } else if (metadata instanceof KeyMetadata composite) {
            return composite.getAlg();
        }
        return "N/A";
    }

    private String getUsageString(KeyMetadata metadata) {
        // A missing usage count shows as 0, and a limit that is null or not positive shows as
        // infinity: 5 uses of 100 gives 5/100, and 5 uses with no limit gives 5/∞.
        String usage = String.valueOf(metadata.getUsageCount() != null ? metadata.getUsageCount().intValue() : 0);
        if (metadata.getMaxUsageLimit() != null && metadata.getMaxUsageLimit().intValue() > 0) {
            usage += "/" + metadata.getMaxUsageLimit();
        } else {
            usage += "/\u221E";
        }
        return usage;
    }

    private String getOriginString(KeyMetadata metadata) {
        // Returns the origin constant's name, with a trailing asterisk for restricted keys as the
        // compact counterpart of the detailed view's RESTRICTED note. A key with no origin gives
        // N/A.
        if (metadata instanceof KeyMetadata simple) {
            if (simple.getOrigin() != null) {
                String origin = simple.getOrigin().name();
                if (Boolean.TRUE.equals(simple.getRestricted())) {
                    origin += "*";
                }
                return origin;
            }
        } else if (metadata instanceof KeyMetadata composite) {
            if (composite.getOrigin() != null) {
                String origin = composite.getOrigin().name();
                if (Boolean.TRUE.equals(composite.getRestricted())) {
                    origin += "*";
                }
                return origin;
            }
        }
        return "N/A";
    }

    private String truncate(String str, int maxLength) {
        if (str == null) return "";
        // With the widths used here, the result fits its column: a 40-character kid with maxLength
        // 30 keeps 27 characters and appends three dots. A null string becomes an empty string.
        return str.length() > maxLength ? str.substring(0, maxLength - 3) + "..." : str;
    }
}
