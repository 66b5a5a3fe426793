/*
 * Immutable key listing filters (status, origin, restricted, kty, conformance) with page, size and
 * sort, where null in any component means it is not set. firstPage starts from eight nulls and
 * each with-method returns a new record that keeps the other seven components.
 */
package co.alvovio.ankasecure.keymanagement.query;

import java.util.List;

/** Optional key filters, paging, and sort strings. */
public record KeyListQuery(
    String status,
    String origin,
    Boolean restricted,
    String kty,
    String conformance,
    Integer page,
    Integer size,
    List<String> sort) {
  public KeyListQuery {
    // Non-null sort lists are copied unmodifiable, so changing the caller's list later has no
    // effect here; null elements make List.copyOf throw.
    sort = sort == null ? null : List.copyOf(sort);
  }

  public static KeyListQuery firstPage() {
    return new KeyListQuery(null, null, null, null, null, null, null, null);
  }

  public KeyListQuery withStatus(final String value) {
    return new KeyListQuery(value, origin, restricted, kty, conformance, page, size, sort);
  }

  public KeyListQuery withOrigin(final String value) {
    return new KeyListQuery(status, value, restricted, kty, conformance, page, size, sort);
  }

  /**
   * restricted is a Boolean, so it has three states: null leaves it unset, while true and false
   * are distinct filter values.
   */
  public KeyListQuery withRestricted(final Boolean value) {
    return new KeyListQuery(status, origin, value, kty, conformance, page, size, sort);
  }

  public KeyListQuery withKty(final String value) {
    return new KeyListQuery(status, origin, restricted, value, conformance, page, size, sort);
  }

  public KeyListQuery withConformance(final String value) {
    return new KeyListQuery(status, origin, restricted, kty, value, page, size, sort);
  }

  public KeyListQuery withPage(final Integer value) {
    return new KeyListQuery(status, origin, restricted, kty, conformance, value, size, sort);
  }

  public KeyListQuery withSize(final Integer value) {
    return new KeyListQuery(status, origin, restricted, kty, conformance, page, value, sort);
  }

  public KeyListQuery withSort(final List<String> value) {
    return new KeyListQuery(status, origin, restricted, kty, conformance, page, size, value);
  }
}
