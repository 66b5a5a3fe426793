package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.CryptoFinding;

/**
 * Internal helper factories shared across SDK implementation classes.
 */
public final class Util {

    private Util() {
    }

    /**
     * Extracts the warnings list from a {@link CryptoFinding}, handling the
     * null-list case by returning an empty list.
     *
     * @param finding the crypto finding; must not be null
     * @return the warnings list, or an empty list if the finding's list is null
     */
    public static List<CryptoWarning> collectWarnings(CryptoFinding finding) {
        // The empty fallback is immutable, so callers must not add to the result.
        return finding.getWarnings() != null ? finding.getWarnings() : Collections.emptyList();
    }

    /**
     * Aggregates warnings from multiple findings into a single list.
     *
     * @param findings the findings to aggregate; must not be null
     * @return a list containing all warnings from all findings, or an empty list
     */
    public static List<CryptoWarning> aggregateWarnings(CryptoFinding... findings) {
        // Capacity assumes about two warnings per finding. It only presizes the list and does not
        // limit it.
        List<CryptoWarning> result = new ArrayList<>(findings.length * 2);
        // A null element in findings throws NullPointerException. Warnings keep the order of their
        // findings.
        for (CryptoFinding finding : findings) {
            if (finding.getWarnings() != null) {
                result.addAll(finding.getWarnings());
            }
        }
        return result;
    }
}
