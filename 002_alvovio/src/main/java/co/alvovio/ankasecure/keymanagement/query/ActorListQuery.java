/*
 * Immutable page, size and sort settings for an actor listing, where null means unset. firstPage
 * leaves all three null, each with-method returns a new record with one component replaced, and a
 * non-null sort list is copied unmodifiable.
 */
package co.alvovio.ankasecure.keymanagement.query;

import java.util.List;

/** Optional actor registry page and ordering controls. */
public record ActorListQuery(Integer page, Integer size, List<String> sort) {
  public ActorListQuery {
    sort = sort == null ? null : List.copyOf(sort);
  }

  public static ActorListQuery firstPage() {
    return new ActorListQuery(null, null, null);
  }

  public ActorListQuery withPage(final Integer value) {
    return new ActorListQuery(value, size, sort);
  }

  public ActorListQuery withSize(final Integer value) {
    return new ActorListQuery(page, value, sort);
  }

  public ActorListQuery withSort(final List<String> value) {
    return new ActorListQuery(page, size, value);
  }
}
