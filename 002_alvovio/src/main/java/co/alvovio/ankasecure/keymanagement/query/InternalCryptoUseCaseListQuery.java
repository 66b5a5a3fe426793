/*
 * Immutable status filter plus page, size and sort for listing internal crypto use cases, each
 * null when unset. firstPage gives all four null, and each with-method returns a copy with one
 * component replaced.
 */
package co.alvovio.ankasecure.keymanagement.query;

import java.util.List;

/** Optional internal crypto use-case filters, paging, and ordering controls. */
public record InternalCryptoUseCaseListQuery(
    String status, Integer page, Integer size, List<String> sort) {
  public InternalCryptoUseCaseListQuery {
    // A null sort is kept as null; otherwise List.copyOf yields an unmodifiable copy and throws on
    // null elements.
    sort = sort == null ? null : List.copyOf(sort);
  }

  public static InternalCryptoUseCaseListQuery firstPage() {
    return new InternalCryptoUseCaseListQuery(null, null, null, null);
  }

  public InternalCryptoUseCaseListQuery withStatus(final String value) {
    return new InternalCryptoUseCaseListQuery(value, page, size, sort);
  }

  public InternalCryptoUseCaseListQuery withPage(final Integer value) {
    return new InternalCryptoUseCaseListQuery(status, value, size, sort);
  }

  public InternalCryptoUseCaseListQuery withSize(final Integer value) {
    return new InternalCryptoUseCaseListQuery(status, page, value, sort);
  }

  public InternalCryptoUseCaseListQuery withSort(final List<String> value) {
    return new InternalCryptoUseCaseListQuery(status, page, size, value);
  }
}
