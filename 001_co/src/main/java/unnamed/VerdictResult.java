/*
 * Pairs a CryptoFinding analysis with a StreamVerdictView verdict as one value.
 */
package unnamed;

import co.alvovio.ankasecure.sdk.internal.io.StreamVerdictView;

public record VerdictResult(CryptoFinding analysis, StreamVerdictView verdict) {}
