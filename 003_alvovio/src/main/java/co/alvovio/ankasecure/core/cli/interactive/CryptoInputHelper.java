/*
 * Collects a key identifier from the terminal, checks it against a fixed format, and on request
 * lists the account's keys, narrowed to those with a required capability. It also maps the user's
 * choice of JWS output form. The two shorter selectKeyWithCancel overloads fill in defaults and
 * call the full version, which loops until it gets a well-formed identifier, a cancel or the end
 * of input. mapSerializationChoice is the pure mapping behind selectSerialization, so it can be
 * used without a prompt.
 */
package co.alvovio.ankasecure.core.cli.interactive;

import co.alvovio.ankasecure.cli.common.interactive.InputReader;
import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.interactive.util.KeyFilterUtil;
import co.alvovio.ankasecure.core.cli.util.SdkErrorHandler;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.JwsSerialization;
import co.alvovio.ankasecure.sdk.model.KeyFilters;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Helper for cryptographic input collection.
 * Handles KID entry and validation, and output serialization selection.
 */
public class CryptoInputHelper {

    /**
     * The whole input must be 3 to 200 characters drawn from ASCII letters, digits, dot,
     * underscore and hyphen; "key-01" passes, "ab" is too short, and "my key" fails on the space.
     */
    private static final Pattern KID_PATTERN = Pattern.compile("^[a-zA-Z0-9._-]{3,200}$");

    /**
     * Reads a KID (Key Identifier) with validation and optional selection from key list.
     */
    public static String selectKeyWithCancel(String prompt, InputReader input, AuthenticatedSdk sdk, boolean allowList, KeyCapabilityFilter filter) {
        // Each pass reprints the tip and the prompt. Only a valid identifier, "cancel" or the end
        // of input leaves the loop; each listing or error goes back to the top.
        while (true) {
            TerminalUtils.println();
            if (allowList) {
                TerminalUtils.printStyled("  ℹ️ Tip: Type 'list' to browse keys, or 'cancel' to return", TerminalUtils.Color.BRIGHT_BLACK, TerminalUtils.Style.ITALIC);
            } else {
                TerminalUtils.printStyled("  ℹ️ Tip: Type 'cancel' to return to the previous menu", TerminalUtils.Color.BRIGHT_BLACK, TerminalUtils.Style.ITALIC);
            }
            TerminalUtils.println();

            String kid = input.readLine(prompt);
            // A null line, such as at the end of input, is treated like cancel.
            if (kid == null) {
                return null;
            }

            // Trimming first means surrounding spaces affect neither the cancel and list words nor
            // the format check.
            kid = kid.trim();

            if (kid.equalsIgnoreCase("cancel")) {
                return null;
            }

            // The list command exists only when allowList is true. Otherwise "list" goes on to the
            // format check and, being four valid characters, is returned as the key id.
            if (allowList && kid.equalsIgnoreCase("list")) {
                if (sdk == null) {
                    TerminalUtils.printStatus("List unavailable (SDK not initialized).", TerminalUtils.StatusIcon.ERROR);
                    continue;
                }
                try {
                    TerminalUtils.println();
                    TerminalUtils.printStatus("Fetching keys...", TerminalUtils.StatusIcon.INFO);
                    // All keys are fetched with no server-side filter and then narrowed locally to
                    // the required capability.
                    List<KeyMetadata> allKeys = sdk.listAllKeys(KeyFilters.none());
                    
                    // Filter keys by the required capability
                    List<KeyMetadata> filteredKeys = KeyFilterUtil.filterByCapability(allKeys, filter);
                    
                    TerminalUtils.println();
                    // The empty-result message depends on the filter: with ANY it just says none
                    // were found; otherwise it names the missing operation and points to the admin
                    // console for key creation.
                    if (filteredKeys.isEmpty()) {
                        if (filter == KeyCapabilityFilter.ANY) {
                            TerminalUtils.println("No keys found.");
                        } else {
                            TerminalUtils.println("No keys found with required capability: " + filter.getRequiredOperation());
                            TerminalUtils.println("Hint: Use a different key that has the required capability. Key creation is an administrative operation (Admin Console).");
                        }
                    } else {
                        TerminalUtils.println("Total Keys: " + filteredKeys.size());
                        if (filter != KeyCapabilityFilter.ANY) {
                            TerminalUtils.println("(Filtered for capability: " + filter.getRequiredOperation() + ")");
                        }
                        TerminalUtils.println();
                        
                        for (KeyMetadata metadata : filteredKeys) {
                            String restrictionIndicator = "";
                            String originBadge = "";
                            
                            if (metadata instanceof KeyMetadata) {
                                KeyMetadata km = (KeyMetadata) metadata;
                                // Only an explicit TRUE adds the marker, so a null flag counts as
                                // unrestricted.
                                if (Boolean.TRUE.equals(km.getRestricted())) {
                                    restrictionIndicator = " [RESTRICTED]";
                                }
                                if (km.getOrigin() != null) {
                                    originBadge = " <" + km.getOrigin() + ">";
                                }
                            } else if (metadata instanceof KeyMetadata) {
                                KeyMetadata km = (KeyMetadata) metadata;
                                if (Boolean.TRUE.equals(km.getRestricted())) {
                                    restrictionIndicator = " [RESTRICTED]";
                                }
                                if (km.getOrigin() != null) {
                                    originBadge = " <" + km.getOrigin() + ">";
                                }
                            }
                            
                            // Each line shows the kid, an optional <origin> badge, the key type
                            // and the status, followed by any restriction marker.
                            TerminalUtils.println("- " + metadata.getKid() + originBadge + " (" + metadata.getKty() + ", " + metadata.getStatus() + ")" + restrictionIndicator);
                        }
                    }
                    TerminalUtils.println();
                    TerminalUtils.printSeparator();
                } catch (AnkaSecureSdkException e) {
                    // A fetch failure is shown, and the loop then returns to the prompt rather
                    // than ending the selection.
                    TerminalUtils.printStatus("Error: " + SdkErrorHandler.extractMessage(e), TerminalUtils.StatusIcon.ERROR);
                }
                continue;
            }

            if (KID_PATTERN.matcher(kid).matches()) {
                return kid;
            }

            // Reached for any other text that fails the format check, after which the loop asks
            // again.
            TerminalUtils.printStatus("Invalid KID format. Use 3-200 chars: letters, numbers, dots, hyphens, underscores.",
                    TerminalUtils.StatusIcon.ERROR);
            TerminalUtils.printStatus("Type 'cancel' to return.", TerminalUtils.StatusIcon.INFO);
        }
    }

    /**
     * Reads a KID (Key Identifier) with validation and optional selection from key list (all keys).
     */
    public static String selectKeyWithCancel(String prompt, InputReader input, AuthenticatedSdk sdk, boolean allowList) {
        // Sets the capability filter to ANY, so a listing shows every key.
        return selectKeyWithCancel(prompt, input, sdk, allowList, KeyCapabilityFilter.ANY);
    }

    /**
     * Reads a KID (Key Identifier) with validation and 'cancel' support.
     */
    public static String selectKeyWithCancel(String prompt, InputReader input) {
        // Without an SDK and with listing off, only a typed identifier or cancel is accepted.
        return selectKeyWithCancel(prompt, input, null, false, KeyCapabilityFilter.ANY);
    }

    /**
     * Prompts for the JWS output serialization. 1 = Automatic (server decides), 2 = Compact,
     * 3 = JWS-JSON. Returns null for Automatic so the server picks the form.
     */
    public static JwsSerialization selectSerialization(InputReader input) {
        TerminalUtils.println();
        TerminalUtils.printStyled("  Output format (advanced — optional):", TerminalUtils.Color.BRIGHT_BLACK, TerminalUtils.Style.ITALIC);
        TerminalUtils.println("    1. Automatic (recommended) — the server chooses the standards-correct form");
        TerminalUtils.println("    2. Compact JWS");
        TerminalUtils.println("    3. JWS-JSON (JAdES-capable)");
        TerminalUtils.println();
        // Pressing Enter or typing 1 matches nothing in the mapping, which yields null and so
        // leaves the choice to the server.
        return mapSerializationChoice(input.readLine("Select output format [1 = Automatic]: "));
    }

    /**
     * Maps the raw selector input to a serialization. Compact ("2" or "compact") selects
     * {@link JwsSerialization#COMPACT} and JWS-JSON ("3" or "json") selects
     * {@link JwsSerialization#JSON}; everything else, including null, yields null.
     */
    public static JwsSerialization mapSerializationChoice(String choice) {
        if (choice == null) {
            return null;
        }
        // The input is trimmed and lowercased with the root locale, so case and spacing don't
        // matter: " JSON " gives JSON, while "1", "" or any unknown text gives null.
        return switch (choice.trim().toLowerCase(Locale.ROOT)) {
            case "2", "compact" -> JwsSerialization.COMPACT;
            case "3", "json" -> JwsSerialization.JSON;
            default -> null;
        };
    }
}
