/*
 * Holds the requested key, the algorithm used and the warnings; getWarnings returns the same list
 * as warnings().
 */
package unnamed;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.List;

public record CryptoFinding(String keyRequested, String algorithmUsed, List<CryptoWarning> warnings) {
    public List<CryptoWarning> getWarnings() {
        return warnings;
    }
}
