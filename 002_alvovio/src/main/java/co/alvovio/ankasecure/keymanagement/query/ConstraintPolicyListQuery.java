/*
 * Immutable page, size and sort settings for a constraint-policy listing, each null when unset;
 * firstPage starts from all nulls and each with-method swaps in one component.
 */
package co.alvovio.ankasecure.keymanagement.query;

import java.util.List;

/** Optional constraint-policy ordering and paging controls. */
public record ConstraintPolicyListQuery(Integer page, Integer size, List<String> sort) {
  public ConstraintPolicyListQuery {
    // Each with-method passes through here, so a list given to withSort is copied the same way.
    sort = sort == null ? null : List.copyOf(sort);
  }

  public static ConstraintPolicyListQuery firstPage() {
    return new ConstraintPolicyListQuery(null, null, null);
  }

  public ConstraintPolicyListQuery withPage(final Integer value) {
    return new ConstraintPolicyListQuery(value, size, sort);
  }

  public ConstraintPolicyListQuery withSize(final Integer value) {
    return new ConstraintPolicyListQuery(page, value, sort);
  }

  public ConstraintPolicyListQuery withSort(final List<String> value) {
    return new ConstraintPolicyListQuery(page, size, value);
  }
}
