/*
 * Drives two interactive screens over the key inventory. listKeys can ask for filters (origin,
 * restriction, key type, lifecycle status), then a table or detailed layout, then fetches
 * fixed-size pages through the SDK inside SdkErrorHandler's retry wrapper and lets the user move
 * forward and back, rendering each page with KeyDisplayFormatter. viewKeyDetails picks a key
 * through KeySelectionHelper and fetches its metadata with retry. It converts the metadata to a
 * Gson JsonObject, prints the whole JSON and then a short summary read back from that JSON. The
 * input reader, SDK client and properties all come from the SessionContext.
 */
package co.alvovio.ankasecure.core.cli.interactive.handlers.service;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.interactive.KeySelectionHelper;
import co.alvovio.ankasecure.core.cli.interactive.handlers.display.KeyDisplayFormatter;
import co.alvovio.ankasecure.core.cli.interactive.util.JsonUtil;
import co.alvovio.ankasecure.core.cli.interactive.workflows.SessionContext;
import co.alvovio.ankasecure.core.cli.util.EnumVocabulary;
import co.alvovio.ankasecure.core.cli.util.KeyStatusFlag;
import co.alvovio.ankasecure.core.cli.util.SdkErrorHandler;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.KeyFilters;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.KeyPage;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Interactive-mode operations on the key inventory: list, view, and inspect
 * metadata. All state lives on {@link SessionContext}; this class is stateless.
 */
public final class KeyMetadataService {

    /**
     * Number of keys requested per SDK call, and so the most that one screen of the pager shows.
     */
    private static final int INVENTORY_PAGE_SIZE = 50;

    private KeyMetadataService() {}

    public static void listKeys(SessionContext context) {
        TerminalUtils.clearScreen();
        TerminalUtils.println();
        TerminalUtils.printHeader("Key Inventory");
        TerminalUtils.println();

        TerminalUtils.println("  Do you want to filter the key list?");
        TerminalUtils.println("  1. No filters (show all keys)");
        TerminalUtils.println("  2. Apply filters");
        TerminalUtils.println();

        // The last argument is the value used when the user presses Enter. A null result means
        // cancel and leaves the screen at once, skipping the closing press-Enter pause.
        Integer filterChoice = context.getInputReader().readIntWithCancel(
            "Choice [1-2, Enter=no filters, 'cancel'=back]: ", 1, 2, 1);
        if (filterChoice == null) return;

        // A null filter places no constraint. When the user picks choice 1, all four stay null and
        // the SDK is asked for every key.
        String origin = null;
        Boolean restricted = null;
        String kty = null;
        String status = null;

        if (filterChoice == 2) {
            TerminalUtils.println();
            TerminalUtils.printStatus("Filter Configuration", TerminalUtils.StatusIcon.INFO);
            TerminalUtils.printStyled("  (type 'cancel' at any prompt to go back)",
                TerminalUtils.Color.BRIGHT_BLACK, TerminalUtils.Style.ITALIC);
            TerminalUtils.println();

            List<String> originOptions = EnumVocabulary.KEY_ORIGIN.tokenList();

            TerminalUtils.println("  Filter by key origin:");
            TerminalUtils.println("  1. All origins");
            // Menu entry 1 means "all", so the vocabulary tokens are numbered from 2. With three
            // tokens the valid choices are 1–4, and choice 3 selects token index 1.
            for (int i = 0; i < originOptions.size(); i++) {
                TerminalUtils.println("  " + (i + 2) + ". " + originOptions.get(i) + " only");
            }
            TerminalUtils.println();

            int lastOriginChoice = originOptions.size() + 1;

            Integer originChoice = context.getInputReader().readIntWithCancel(
                "Origin filter [1-" + lastOriginChoice + ", Enter=all]: ", 1, lastOriginChoice, 1);
            if (originChoice == null) return;

            if (originChoice != 1) {
                origin = originOptions.get(originChoice - 2);
            }

            TerminalUtils.println();
            TerminalUtils.println("  Filter by operational restrictions:");
            TerminalUtils.println("  1. All keys (restricted + unrestricted)");
            TerminalUtils.println("  2. Unrestricted only (full operations)");
            TerminalUtils.println("  3. Restricted only (decrypt/verify only)");
            TerminalUtils.println();

            Integer restrictChoice = context.getInputReader().readIntWithCancel(
                "Restriction filter [1-3, Enter=all]: ", 1, 3, 1);
            if (restrictChoice == null) return;

            // The restriction filter has three states: null for all keys, false for unrestricted
            // only, true for restricted only.
            if (restrictChoice == 2) {
                restricted = false;
            } else if (restrictChoice == 3) {
                restricted = true;
            }

            TerminalUtils.println();
            TerminalUtils.println("  Filter by key type (kty):");
            TerminalUtils.println("  Enter key type (RSA, ML-KEM, EC, oct, etc.) or press Enter to skip");
            // Typing "cancel" in any case, with or without spaces, aborts. Blank input becomes
            // null, meaning no filter. Any other text is passed on as typed, without trimming.
            kty = context.getInputReader().readLine("Key type (Enter=skip, 'cancel'=back): ");
            if (kty != null && kty.trim().equalsIgnoreCase("cancel")) {
                return;
            }
            if (kty != null && kty.trim().isEmpty()) {
                kty = null;
            }

            // Uses the same offset numbering as the origin menu: choice n maps to status index
            // n-2.
            List<String> statusOptions = KeyStatusFlag.publishedTokenList();

            TerminalUtils.println();
            TerminalUtils.println("  Filter by lifecycle status:");
            TerminalUtils.println("  1. All statuses");
            for (int i = 0; i < statusOptions.size(); i++) {
                TerminalUtils.println("  " + (i + 2) + ". " + statusOptions.get(i) + " only");
            }
            TerminalUtils.println();

            int lastChoice = statusOptions.size() + 1;

            Integer statusChoice = context.getInputReader().readIntWithCancel(
                "Status filter [1-" + lastChoice + ", Enter=all]: ", 1, lastChoice, 1);
            if (statusChoice == null) return;

            status = (statusChoice == 1) ? null : statusOptions.get(statusChoice - 2);

            TerminalUtils.clearScreen();
            TerminalUtils.println();
            TerminalUtils.printHeader("Key Inventory (Filtered)");
            TerminalUtils.println();

            // The filter summary appears only if at least one filter was set. If the user chose to
            // filter but accepted every default, only the Filtered header is shown.
            if (origin != null || restricted != null || kty != null || status != null) {
                TerminalUtils.printStatus("Active Filters:", TerminalUtils.StatusIcon.INFO);
                if (origin != null) TerminalUtils.println("  • Origin: " + origin);
                if (restricted != null) {
                    TerminalUtils.println("  • Restricted: " + (restricted ? "Yes (decrypt/verify only)" : "No (full operations)"));
                }
                if (kty != null) TerminalUtils.println("  • Key Type: " + kty);
                if (status != null) TerminalUtils.println("  • Status: " + status);
                TerminalUtils.println();
            }
        }

        // This catch also covers building the filters and rendering. Its error message falls
        // through to the shared pause at the end of the method.
        try {
            KeyFilters filters = new KeyFilters(origin, restricted, kty, status);

            TerminalUtils.println("  Select output format:");
            TerminalUtils.println("  1. Table (compact view)");
            TerminalUtils.println("  2. Detailed (full information)");
            TerminalUtils.println();

            Integer formatChoice = context.getInputReader().readIntWithCancel(
                "Format [1-2, Enter=Table, 'cancel'=back]: ", 1, 2, 1);
            if (formatChoice == null) return;

            // The page index starts at 0 and changes only through the n and p commands. The final
            // copy is needed because the lambda can capture only effectively final locals.
            for (int page = 0; ; ) {
                final int currentPage = page;
                SdkErrorHandler.RetryResult<KeyPage> retryResult = SdkErrorHandler.executeWithRetry(
                    () -> context.getSdk().listKeys(filters, currentPage, INVENTORY_PAGE_SIZE),
                    "list keys", context.getInputReader(), context.getProperties());

                // On failure, the method pauses and returns here, so the closing pause below is
                // not shown a second time.
                if (retryResult.failed()) {
                    TerminalUtils.println();
                    context.getInputReader().pressEnterToContinue();
                    return;
                }

                KeyPage keyPage = retryResult.result();
                // An empty inventory, or an empty result after filtering, returns after its own
                // pause.
                if (keyPage == null || keyPage.totalElements() == 0) {
                    TerminalUtils.printStatus("No keys found.", TerminalUtils.StatusIcon.INFO);
                    TerminalUtils.println();
                    context.getInputReader().pressEnterToContinue();
                    return;
                }

                // The total is floored at 1 so the counter never reads "1/0". The server's page
                // number is zero-based, so number 2 shows as "Page 3".
                int totalPages = Math.max(keyPage.totalPages(), 1);
                TerminalUtils.println();
                TerminalUtils.printStyled(
                    "Page " + (keyPage.number() + 1) + "/" + totalPages
                        + " — " + keyPage.totalElements() + " keys",
                    TerminalUtils.Color.GREEN, TerminalUtils.Style.BOLD);
                TerminalUtils.println();

                if (formatChoice == 1) {
                    KeyDisplayFormatter.printKeysAsTable(keyPage.content());
                } else {
                    KeyDisplayFormatter.printKeysDetailed(keyPage.content());
                }

                // Navigation relies on the server's page number and its last flag. When there is
                // neither a previous nor a next page, the loop ends without a prompt.
                boolean hasPrev = keyPage.number() > 0;
                boolean hasNext = !keyPage.last();
                if (!hasPrev && !hasNext) break;

                StringBuilder prompt = new StringBuilder("  ");
                if (hasNext) prompt.append("[n]ext  ");
                if (hasPrev) prompt.append("[p]rev  ");
                prompt.append("[q]uit: ");
                TerminalUtils.println();

                // Enter defaults to "q". Any input that is not an allowed n or p ends the pager,
                // so "p" on the first page quits.
                String nav = context.getInputReader().readLine(prompt.toString(), "q");
                if (nav == null) break; // EOF / cancel
                nav = nav.trim().toLowerCase();
                if (nav.equals("n") && hasNext) {
                    page++;
                } else if (nav.equals("p") && hasPrev) {
                    page--;
                } else {
                    break;
                }
            }

        } catch (Exception e) {
            TerminalUtils.println();
            TerminalUtils.printStatus("Error: " + SdkErrorHandler.extractMessage(e), TerminalUtils.StatusIcon.ERROR);
        }

        TerminalUtils.println();
        context.getInputReader().pressEnterToContinue();
    }

    public static void viewKeyDetails(SessionContext context) {
        TerminalUtils.clearScreen();
        TerminalUtils.println();
        TerminalUtils.printHeader("View Key Details");
        TerminalUtils.println();

        try {
            // A null ID means no key was chosen, and the method returns without the closing pause.
            String kid = KeySelectionHelper.selectKey(
                "Key ID to view: ", context.getInputReader(), context.getSdk(), true);
            if (kid == null) {
                return;
            }

            TerminalUtils.println();
            TerminalUtils.printStatus("Retrieving key metadata...", TerminalUtils.StatusIcon.INFO);

            SdkErrorHandler.RetryResult<KeyMetadata> retryResult = SdkErrorHandler.executeWithRetry(
                () -> context.getSdk().getKeyMetadata(kid),
                "get key metadata", context.getInputReader(), context.getProperties());

            // If the retry wrapper reports failure, nothing more is printed here and only the
            // closing pause runs.
            if (retryResult.success()) {
                KeyMetadata metadataObj = retryResult.result();
                // Serialising and parsing back with the same Gson lets the summary read fields by
                // their JSON names. Which fields appear, and their names, depend on the Gson setup
                // in JsonUtil.
                Gson gson = JsonUtil.createGson();
                String metadataJson = gson.toJson(metadataObj);
                JsonObject metadata = gson.fromJson(metadataJson, JsonObject.class);

                TerminalUtils.println();
                TerminalUtils.printStatus("Key Metadata", TerminalUtils.StatusIcon.SUCCESS);
                TerminalUtils.println();
                TerminalUtils.println(gson.toJson(metadata));
                TerminalUtils.println();
                TerminalUtils.printSeparator();
                TerminalUtils.println();
                TerminalUtils.printStyled("  Key Highlights:", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
                TerminalUtils.println();

                String kidValue = getJsonStringOrDefault(metadata, "kid", "N/A");
                String algorithm = getJsonStringOrDefault(metadata, "alg", "N/A");
                String status = getJsonStringOrDefault(metadata, "status", "N/A");
                // A field that is missing or JSON null takes the default given here.
                boolean exportable = getJsonBooleanOrDefault(metadata, "exportable", false);

                TerminalUtils.println("  Key ID:        " + kidValue);
                TerminalUtils.println("  Algorithm:     " + algorithm);
                TerminalUtils.println("  Status:        " + status);
                TerminalUtils.println("  Exportable:    " + (exportable ? "Yes" : "No"));

                TerminalUtils.println("  Usage:         " + formatUsage(metadata));

                // The expiry line appears only when the serialised metadata has an expiresAt
                // member.
                if (metadata.has("expiresAt")) {
                    String expiryStr = metadata.get("expiresAt").getAsString();
                    TerminalUtils.println("  Expires:       " + expiryStr);
                }
            }
        } catch (AnkaSecureSdkException e) {
            TerminalUtils.println();
            TerminalUtils.printStatus("Error: " + SdkErrorHandler.extractMessage(e), TerminalUtils.StatusIcon.ERROR);
        } catch (Exception e) {
            TerminalUtils.println();
            TerminalUtils.printStatus("Error parsing metadata: " + SdkErrorHandler.extractMessage(e), TerminalUtils.StatusIcon.ERROR);
        }

        TerminalUtils.println();
        context.getInputReader().pressEnterToContinue();
    }

    /**
     * Reads the numbers from the JSON form, treating missing values as 0. Usage count 7 with limit
     * 100 gives "7 / 100"; with limit 0 it gives "7 / unlimited".
     */
    static String formatUsage(JsonObject metadata) {
        int max = JsonUtil.getIntOrDefault(metadata, "maxUsageLimit", 0);
        int current = JsonUtil.getIntOrDefault(metadata, "usageCount", 0);
        return current + (max > 0 ? " / " + max : " / unlimited");
    }

    /**
     * Returns the default when the key is missing or holds JSON null; otherwise it returns the
     * element's string form.
     */
    private static String getJsonStringOrDefault(JsonObject json, String key, String defaultValue) {
        if (json.has(key) && !json.get(key).isJsonNull()) {
            return json.get(key).getAsString();
        }
        return defaultValue;
    }

    /**
     * Returns the default when the key is missing or holds JSON null; otherwise it reads the
     * element as a boolean.
     */
    private static boolean getJsonBooleanOrDefault(JsonObject json, String key, boolean defaultValue) {
        if (json.has(key) && !json.get(key).isJsonNull()) {
            return json.get(key).getAsBoolean();
        }
        return defaultValue;
    }
}
