/*
 * Immutable paging and ordering settings for an application listing; each null component is left
 * unset. Calls chain from firstPage, for example firstPage().withPage(2).withSize(50) gives page
 * 2, size 50 and sort still null.
 */
package co.alvovio.ankasecure.keymanagement.query;

import java.util.List;

/** Optional application registry page and ordering controls. */
public record ApplicationListQuery(Integer page, Integer size, List<String> sort) {
  public ApplicationListQuery {
    // Copying the list keeps later changes to the caller's list out of the record.
    sort = sort == null ? null : List.copyOf(sort);
  }

  public static ApplicationListQuery firstPage() {
    return new ApplicationListQuery(null, null, null);
  }

  public ApplicationListQuery withPage(final Integer value) {
    return new ApplicationListQuery(value, size, sort);
  }

  public ApplicationListQuery withSize(final Integer value) {
    return new ApplicationListQuery(page, value, sort);
  }

  public ApplicationListQuery withSort(final List<String> value) {
    return new ApplicationListQuery(page, size, value);
  }
}
