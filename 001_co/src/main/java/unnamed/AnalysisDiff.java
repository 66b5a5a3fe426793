/*
 * Holds a before and after CryptoFinding plus a caller-supplied changed flag.
 */
package unnamed;

public record AnalysisDiff(CryptoFinding before, CryptoFinding after, boolean changed) {}
