/*
 * Immutable page and size settings for rotation execution history, both null when unset; firstPage
 * gives both null and each with-method returns a new record replacing one.
 */
package co.alvovio.ankasecure.keymanagement.query;

/** Optional paging controls for rotation execution history. */
public record RotationExecutionListQuery(Integer page, Integer size) {
  public static RotationExecutionListQuery firstPage() {
    return new RotationExecutionListQuery(null, null);
  }

  public RotationExecutionListQuery withPage(final Integer value) {
    return new RotationExecutionListQuery(value, size);
  }

  public RotationExecutionListQuery withSize(final Integer value) {
    return new RotationExecutionListQuery(page, value);
  }
}
