/*
 * Immutable filters for the supported-algorithm catalogue: category, status, a minimum and maximum
 * security level, and five string sets. all() returns a record with every filter null, meaning
 * nothing is set, and each with-method returns a new record that copies the other eight components
 * and replaces one. There is no page or size.
 */
package co.alvovio.ankasecure.keymanagement.query;

import java.util.Set;

/** Optional supported-algorithm catalogue filters. */
public record SupportedAlgorithmQuery(
    String category,
    String status,
    Integer minSecurityLevel,
    Integer maxSecurityLevel,
    Set<String> keyOps,
    Set<String> standards,
    Set<String> kty,
    Set<String> alg,
    Set<String> compositeMode) {
  /**
   * Each non-null set is copied with Set.copyOf, which makes it unmodifiable, drops duplicates,
   * detaches it from the caller's set and throws NullPointerException on a null element; iteration
   * order of the copy is unspecified. A null set stays null rather than becoming empty.
   */
  public SupportedAlgorithmQuery {
    keyOps = keyOps == null ? null : Set.copyOf(keyOps);
    standards = standards == null ? null : Set.copyOf(standards);
    kty = kty == null ? null : Set.copyOf(kty);
    alg = alg == null ? null : Set.copyOf(alg);
    compositeMode = compositeMode == null ? null : Set.copyOf(compositeMode);
  }

  public static SupportedAlgorithmQuery all() {
    return new SupportedAlgorithmQuery(null, null, null, null, null, null, null, null, null);
  }

  public SupportedAlgorithmQuery withCategory(final String value) {
    return new SupportedAlgorithmQuery(
        value, status, minSecurityLevel, maxSecurityLevel, keyOps, standards, kty, alg,
        compositeMode);
  }

  public SupportedAlgorithmQuery withStatus(final String value) {
    return new SupportedAlgorithmQuery(
        category, value, minSecurityLevel, maxSecurityLevel, keyOps, standards, kty, alg,
        compositeMode);
  }

  /**
   * The security levels are stored as given; the constructor makes no comparison between minimum
   * and maximum.
   */
  public SupportedAlgorithmQuery withMinSecurityLevel(final Integer value) {
    return new SupportedAlgorithmQuery(
        category, status, value, maxSecurityLevel, keyOps, standards, kty, alg, compositeMode);
  }

  public SupportedAlgorithmQuery withMaxSecurityLevel(final Integer value) {
    return new SupportedAlgorithmQuery(
        category, status, minSecurityLevel, value, keyOps, standards, kty, alg, compositeMode);
  }

  public SupportedAlgorithmQuery withKeyOps(final Set<String> value) {
    return new SupportedAlgorithmQuery(
        category, status, minSecurityLevel, maxSecurityLevel, value, standards, kty, alg,
        compositeMode);
  }

  public SupportedAlgorithmQuery withStandards(final Set<String> value) {
    return new SupportedAlgorithmQuery(
        category, status, minSecurityLevel, maxSecurityLevel, keyOps, value, kty, alg,
        compositeMode);
  }

  /**
   * kty here is a set, so several key types can be given at once, unlike the single kty string on
   * KeyListQuery.
   */
  public SupportedAlgorithmQuery withKty(final Set<String> value) {
    return new SupportedAlgorithmQuery(
        category, status, minSecurityLevel, maxSecurityLevel, keyOps, standards, value, alg,
        compositeMode);
  }

  public SupportedAlgorithmQuery withAlg(final Set<String> value) {
    return new SupportedAlgorithmQuery(
        category, status, minSecurityLevel, maxSecurityLevel, keyOps, standards, kty, value,
        compositeMode);
  }

  public SupportedAlgorithmQuery withCompositeMode(final Set<String> value) {
    return new SupportedAlgorithmQuery(
        category, status, minSecurityLevel, maxSecurityLevel, keyOps, standards, kty, alg, value);
  }
}
