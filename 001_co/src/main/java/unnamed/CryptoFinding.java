package unnamed;

import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;

import java.util.List;

/**
 * Components are stored as given; the warnings list is neither copied nor checked.
 */
public record CryptoFinding(String algorithm, String keyCurve, List<CryptoWarning> warnings) {}
