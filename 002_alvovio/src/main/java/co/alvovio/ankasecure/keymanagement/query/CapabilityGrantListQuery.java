/*
 * Immutable filter and paging settings for listing capability grants: four filters (actor id,
 * asset kid, exchange context id, constraint policy id) plus page, size and sort, each null when
 * unset. firstPage builds a record with all seven null, and every with-method returns a new record
 * that copies the other six components and replaces one, leaving the receiver unchanged.
 */
package co.alvovio.ankasecure.keymanagement.query;

import java.util.List;
import java.util.UUID;

/** Filters and paging controls for a capability grant listing. */
public record CapabilityGrantListQuery(
    UUID actorId,
    String assetKid,
    UUID exchangeContextId,
    UUID constraintPolicyId,
    Integer page,
    Integer size,
    List<String> sort) {
  public CapabilityGrantListQuery {
    // A null sort stays null instead of becoming an empty list; a non-null one is copied with
    // List.copyOf, so it is unmodifiable, detached from the caller's list, and a null element
    // throws NullPointerException.
    sort = sort == null ? null : List.copyOf(sort);
  }

  public static CapabilityGrantListQuery firstPage() {
    return new CapabilityGrantListQuery(null, null, null, null, null, null, null);
  }

  public CapabilityGrantListQuery withActorId(final UUID value) {
    return new CapabilityGrantListQuery(
        value, assetKid, exchangeContextId, constraintPolicyId, page, size, sort);
  }

  public CapabilityGrantListQuery withAssetKid(final String value) {
    return new CapabilityGrantListQuery(
        actorId, value, exchangeContextId, constraintPolicyId, page, size, sort);
  }

  public CapabilityGrantListQuery withExchangeContextId(final UUID value) {
    return new CapabilityGrantListQuery(
        actorId, assetKid, value, constraintPolicyId, page, size, sort);
  }

  public CapabilityGrantListQuery withConstraintPolicyId(final UUID value) {
    return new CapabilityGrantListQuery(
        actorId, assetKid, exchangeContextId, value, page, size, sort);
  }

  public CapabilityGrantListQuery withPage(final Integer value) {
    return new CapabilityGrantListQuery(
        actorId, assetKid, exchangeContextId, constraintPolicyId, value, size, sort);
  }

  public CapabilityGrantListQuery withSize(final Integer value) {
    return new CapabilityGrantListQuery(
        actorId, assetKid, exchangeContextId, constraintPolicyId, page, value, sort);
  }

  public CapabilityGrantListQuery withSort(final List<String> value) {
    return new CapabilityGrantListQuery(
        actorId, assetKid, exchangeContextId, constraintPolicyId, page, size, value);
  }
}
