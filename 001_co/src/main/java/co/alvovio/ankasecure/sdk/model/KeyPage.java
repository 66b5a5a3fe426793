package co.alvovio.ankasecure.sdk.model;

import java.util.List;

/**
 * One page of a key listing.
 *
 * @param content       the keys on this page
 * @param totalElements keys matching the filters, over all pages
 * @param totalPages    number of pages
 * @param number        zero-based number of this page
 */
public record KeyPage(List<KeyMetadata> content, long totalElements, int totalPages, int number) {

    /** Whether this is the last page (also true when there are no pages). */
    public boolean last() {
        return number >= totalPages - 1;
    }
}
