/*
 * Immutable set of filters, paging and ordering for an exchange listing, eleven components in all,
 * each null when unset. Unlike the list-based query records, ordering here is two plain strings,
 * sortBy and sortDirection, and there is no compact constructor, so every value is stored exactly
 * as passed with no copying or checks. firstPage returns a record with all components null, and
 * each with-method builds a new record that repeats the other ten components and replaces one.
 */
package co.alvovio.ankasecure.keymanagement.query;

import java.util.UUID;

/** Filters, page selectors, and ordering controls for an exchange query. */
public record ExchangeListQuery(
    String status,
    String counterparty,
    UUID applicationId,
    String relationship,
    UUID exchangeContextId,
    UUID ownerPrincipalId,
    String nameSearch,
    Integer page,
    Integer size,
    String sortBy,
    String sortDirection) {
  /**
   * All eleven arguments are null, so no filter, page, size or ordering is set.
   */
  public static ExchangeListQuery firstPage() {
    return new ExchangeListQuery(
        null, null, null, null, null, null, null, null, null, null, null);
  }

  /**
   * The constructor is positional and several components share a type (status, counterparty,
   * relationship and nameSearch are Strings; applicationId, exchangeContextId and ownerPrincipalId
   * are UUIDs), so a value put in the wrong slot compiles without complaint; each with-method
   * relies on its argument order matching the record header.
   */
  public ExchangeListQuery withStatus(final String value) {
    return new ExchangeListQuery(
        value,
        counterparty,
        applicationId,
        relationship,
        exchangeContextId,
        ownerPrincipalId,
        nameSearch,
        page,
        size,
        sortBy,
        sortDirection);
  }

  public ExchangeListQuery withCounterparty(final String value) {
    return new ExchangeListQuery(
        status,
        value,
        applicationId,
        relationship,
        exchangeContextId,
        ownerPrincipalId,
        nameSearch,
        page,
        size,
        sortBy,
        sortDirection);
  }

  public ExchangeListQuery withApplicationId(final UUID value) {
    return new ExchangeListQuery(
        status,
        counterparty,
        value,
        relationship,
        exchangeContextId,
        ownerPrincipalId,
        nameSearch,
        page,
        size,
        sortBy,
        sortDirection);
  }

  public ExchangeListQuery withRelationship(final String value) {
    return new ExchangeListQuery(
        status,
        counterparty,
        applicationId,
        value,
        exchangeContextId,
        ownerPrincipalId,
        nameSearch,
        page,
        size,
        sortBy,
        sortDirection);
  }

  public ExchangeListQuery withExchangeContextId(final UUID value) {
    return new ExchangeListQuery(
        status,
        counterparty,
        applicationId,
        relationship,
        value,
        ownerPrincipalId,
        nameSearch,
        page,
        size,
        sortBy,
        sortDirection);
  }

  public ExchangeListQuery withOwnerPrincipalId(final UUID value) {
    return new ExchangeListQuery(
        status,
        counterparty,
        applicationId,
        relationship,
        exchangeContextId,
        value,
        nameSearch,
        page,
        size,
        sortBy,
        sortDirection);
  }

  public ExchangeListQuery withNameSearch(final String value) {
    return new ExchangeListQuery(
        status,
        counterparty,
        applicationId,
        relationship,
        exchangeContextId,
        ownerPrincipalId,
        value,
        page,
        size,
        sortBy,
        sortDirection);
  }

  /**
   * Setting page leaves size untouched, so firstPage().withSize(20).withPage(3) ends with page 3
   * and size 20.
   */
  public ExchangeListQuery withPage(final Integer value) {
    return new ExchangeListQuery(
        status,
        counterparty,
        applicationId,
        relationship,
        exchangeContextId,
        ownerPrincipalId,
        nameSearch,
        value,
        size,
        sortBy,
        sortDirection);
  }

  public ExchangeListQuery withSize(final Integer value) {
    return new ExchangeListQuery(
        status,
        counterparty,
        applicationId,
        relationship,
        exchangeContextId,
        ownerPrincipalId,
        nameSearch,
        page,
        value,
        sortBy,
        sortDirection);
  }

  /**
   * withSortBy and withSortDirection are independent, so a direction can be set while sortBy is
   * still null.
   */
  public ExchangeListQuery withSortBy(final String value) {
    return new ExchangeListQuery(
        status,
        counterparty,
        applicationId,
        relationship,
        exchangeContextId,
        ownerPrincipalId,
        nameSearch,
        page,
        size,
        value,
        sortDirection);
  }

  public ExchangeListQuery withSortDirection(final String value) {
    return new ExchangeListQuery(
        status,
        counterparty,
        applicationId,
        relationship,
        exchangeContextId,
        ownerPrincipalId,
        nameSearch,
        page,
        size,
        sortBy,
        value);
  }
}
