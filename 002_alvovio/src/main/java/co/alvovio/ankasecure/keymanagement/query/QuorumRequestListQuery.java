/*
 * Immutable status, operation and target filters with page and size for listing approval requests,
 * each null when unset. It has no sort component and no compact constructor, so values are stored
 * as given; firstPage starts from five nulls and each with-method replaces one.
 */
package co.alvovio.ankasecure.keymanagement.query;

/** Optional approval-request queue filters and paging controls. */
public record QuorumRequestListQuery(
    String status, String operation, String target, Integer page, Integer size) {
  public static QuorumRequestListQuery firstPage() {
    return new QuorumRequestListQuery(null, null, null, null, null);
  }

  public QuorumRequestListQuery withStatus(final String value) {
    return new QuorumRequestListQuery(value, operation, target, page, size);
  }

  /**
   * status, operation and target are all Strings, so their positions in each call must match the
   * record header.
   */
  public QuorumRequestListQuery withOperation(final String value) {
    return new QuorumRequestListQuery(status, value, target, page, size);
  }

  public QuorumRequestListQuery withTarget(final String value) {
    return new QuorumRequestListQuery(status, operation, value, page, size);
  }

  public QuorumRequestListQuery withPage(final Integer value) {
    return new QuorumRequestListQuery(status, operation, target, value, size);
  }

  public QuorumRequestListQuery withSize(final Integer value) {
    return new QuorumRequestListQuery(status, operation, target, page, value);
  }
}
