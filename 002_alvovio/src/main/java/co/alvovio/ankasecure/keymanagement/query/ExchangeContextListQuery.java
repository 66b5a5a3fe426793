/*
 * Immutable paging and ordering settings for an exchange-context listing, null meaning unset,
 * built by chaining with-methods from firstPage.
 */
package co.alvovio.ankasecure.keymanagement.query;

import java.util.List;

/** Optional exchange-context paging and ordering controls. */
public record ExchangeContextListQuery(Integer page, Integer size, List<String> sort) {
  public ExchangeContextListQuery {
    // Copied so the record cannot be changed through the caller's list; List.copyOf rejects null
    // elements, while a null list itself stays null.
    sort = sort == null ? null : List.copyOf(sort);
  }

  public static ExchangeContextListQuery firstPage() {
    return new ExchangeContextListQuery(null, null, null);
  }

  public ExchangeContextListQuery withPage(final Integer value) {
    return new ExchangeContextListQuery(value, size, sort);
  }

  public ExchangeContextListQuery withSize(final Integer value) {
    return new ExchangeContextListQuery(page, value, sort);
  }

  public ExchangeContextListQuery withSort(final List<String> value) {
    return new ExchangeContextListQuery(page, size, value);
  }
}
