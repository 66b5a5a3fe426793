/*
 * Renders lists of key metadata to the terminal in one of two layouts: a fixed-width table written
 * with printf, or a numbered detailed block per key written through TerminalUtils with a colour
 * and icon that depend on status. Both layouts share small private helpers that turn nullable
 * fields into display text, falling back to "N/A", a zero usage count or an unlimited marker. A
 * status string is resolved through KeyStatusFlag to a status enum and then mapped to an icon and
 * a colour. A string that does not resolve falls back to the question-mark icon and white. No
 * state is kept between calls.
 */
package co.alvovio.ankasecure.core.cli.interactive.handlers.display;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.util.KeyStatusFlag;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.secure.client.model.KeySummaryResponse;

import java.util.List;

/**
 * Pretty-printing helpers for key metadata. All methods are stateless.
 */
public final class KeyDisplayFormatter {

    private KeyDisplayFormatter() {}

    /**
     * The header and each row use the same format string, so the columns line up. Only the key ID
     * and the algorithm are truncated to their column widths; a longer type, origin, status or
     * usage value widens its cell and pushes the later columns right.
     */
    public static void printKeysAsTable(List<KeyMetadata> keys) {
        System.out.printf("%-30s %-12s %-25s %-12s %-10s %-15s%n",
            "Key ID", "Type", "Algorithm", "Origin", "Status", "Usage");
        System.out.println("-".repeat(110));
        for (KeyMetadata key : keys) {
            String kid = truncate(key.getKid(), 30);
            String kty = key.getKty();
            String algorithm = truncate(getAlgorithmString(key), 25);
            String origin = getOriginString(key);
            String status = key.getStatus() != null ? key.getStatus() : "N/A";
            String usage = getUsageString(key);
            System.out.printf("%-30s %-12s %-25s %-12s %-10s %-15s%n",
                kid, kty, algorithm, origin, status, usage);
        }
    }

    /**
     * Each key gets a separator, a bold header coloured by its status, and then labelled lines;
     * the number in the header counts from 1 in list order.
     */
    public static void printKeysDetailed(List<KeyMetadata> keys) {
        int index = 1;
        for (KeyMetadata key : keys) {
            TerminalUtils.printSeparator();

            String statusIcon = getStatusIcon(key.getStatus());
            String header = String.format("  [%d] %-40s %s %s", index, key.getKid(), statusIcon, key.getStatus());
            TerminalUtils.printStyled(header, getStatusColor(key.getStatus()), TerminalUtils.Style.BOLD);
            TerminalUtils.printSeparator();

            TerminalUtils.println("  Type:       " + key.getKty());
            TerminalUtils.println("  Algorithm:  " + key.getAlg());

            // For composite keys the type is printed a second time under the Mode label, followed
            // by the KDF when one is set.
            if (isCompositeKey(key)) {
                TerminalUtils.println("  Mode:       " + key.getKty());
                if (key.getKdf() != null) {
                    TerminalUtils.println("  KDF:        " + key.getKdf());
                }
            }

            if (key.getOrigin() != null) {
                String originDisplay = "  Origin:     " + key.getOrigin();
                // Boolean.TRUE.equals treats a null restricted flag as unrestricted.
                if (Boolean.TRUE.equals(key.getRestricted())) {
                    TerminalUtils.printStyled(originDisplay + " (RESTRICTED: decrypt/verify only)",
                        TerminalUtils.Color.YELLOW, TerminalUtils.Style.BOLD);
                } else {
                    TerminalUtils.println(originDisplay);
                }
            }

            if (key.getCreatedAt() != null) {
                TerminalUtils.println("  Created:    " + key.getCreatedAt());
            }
            if (key.getExpiresAt() != null) {
                TerminalUtils.println("  Expires:    " + key.getExpiresAt());
            }

            // A null usage count shows as 0. A null or non-positive limit counts as unlimited, so
            // count 5 with limit 100 gives "5 / 100", and count 5 with limit 0 gives "5 /
            // unlimited".
            String usage = String.valueOf(key.getUsageCount() != null ? key.getUsageCount() : 0);
            if (key.getMaxUsageLimit() != null && key.getMaxUsageLimit() > 0) {
                usage += " / " + key.getMaxUsageLimit();
            } else {
                usage += " / unlimited";
            }
            TerminalUtils.println("  Usage:      " + usage);
            TerminalUtils.println();
            index++;
        }
    }

    /**
     * Composite keys show the algorithm alone, and other keys add the type in brackets, so alg "X"
     * with kty "RSA" gives "X (RSA)". The table then cuts this text to 25 characters.
     */
    private static String getAlgorithmString(KeyMetadata key) {
        if (key.getAlg() != null) {
            return isCompositeKey(key) ? key.getAlg() : key.getAlg() + " (" + key.getKty() + ")";
        }
        return "N/A";
    }

    /**
     * This is the compact table form of the usage line in printKeysDetailed, with the same
     * defaults. It gives "5/100", or "5/∞" when the limit is missing or zero.
     */
    private static String getUsageString(KeyMetadata key) {
        String usage = "";
        usage += (key.getUsageCount() != null ? key.getUsageCount() : 0);
        if (key.getMaxUsageLimit() != null && key.getMaxUsageLimit() > 0) {
            usage += "/" + key.getMaxUsageLimit();
        } else {
            usage += "/∞";
        }
        return usage;
    }

    /**
     * Shows the origin enum's constant name. A null restricted flag counts as unrestricted.
     */
    private static String getOriginString(KeyMetadata key) {
        if (key.getOrigin() != null) {
            String origin = key.getOrigin().name();
            if (Boolean.TRUE.equals(key.getRestricted())) {
                return origin + "*"; // Asterisk indicates restricted
            }
            return origin;
        }
        return "N/A";
    }

    /**
     * Null becomes an empty cell. A longer string is cut to maxLength minus 3 characters plus
     * "...", so the result is exactly maxLength long: a 35-character ID with max 30 keeps its
     * first 27 characters. maxLength must be at least 3.
     */
    private static String truncate(String str, int maxLength) {
        if (str == null) return "";
        return str.length() > maxLength ? str.substring(0, maxLength - 3) + "..." : str;
    }

    private static final String UNKNOWN_ICON = "❓";
    private static final TerminalUtils.Color UNKNOWN_COLOR = TerminalUtils.Color.WHITE;

    private static String getStatusIcon(String status) {
        return KeyStatusFlag.resolveForDisplay(status)
            .map(KeyDisplayFormatter::iconFor)
            .orElse(UNKNOWN_ICON);
    }

    /**
     * The switch expression has no default branch, so every status constant needs a case for this
     * to compile.
     */
    private static String iconFor(KeySummaryResponse.StatusEnum status) {
        return switch (status) {
            case ACTIVE -> "🔑";
            case PENDING_ROTATION -> "\u23F3";
            case ROTATED -> "\u267B\uFE0F";
            case EXPIRED -> "\u23F0";
            case REVOKED -> "🚫";
            case ARCHIVED -> "📦";
            case SUSPENDED -> "\u23F8\uFE0F";
            case PENDING_DESTRUCTION -> "🧨";
            case DELETED_LOGICAL -> "\uD83D\uDDD1\uFE0F";
            case UNKNOWN_DEFAULT_OPEN_API -> UNKNOWN_ICON;
        };
    }

    private static TerminalUtils.Color getStatusColor(String status) {
        return KeyStatusFlag.resolveForDisplay(status)
            .map(KeyDisplayFormatter::colorFor)
            .orElse(UNKNOWN_COLOR);
    }

    /**
     * Groups the statuses by colour: green for active, yellow for transitional or paused states,
     * grey for ended ones, and red for revoked keys or keys pending destruction.
     */
    private static TerminalUtils.Color colorFor(KeySummaryResponse.StatusEnum status) {
        return switch (status) {
            case ACTIVE -> TerminalUtils.Color.GREEN;
            case PENDING_ROTATION, ROTATED, SUSPENDED -> TerminalUtils.Color.YELLOW;
            case EXPIRED, ARCHIVED, DELETED_LOGICAL -> TerminalUtils.Color.BRIGHT_BLACK;
            case REVOKED, PENDING_DESTRUCTION -> TerminalUtils.Color.RED;
            case UNKNOWN_DEFAULT_OPEN_API -> UNKNOWN_COLOR;
        };
    }

    private static boolean isCompositeKey(KeyMetadata keyMetadata) {
        return keyMetadata.isComposite();
    }
}
