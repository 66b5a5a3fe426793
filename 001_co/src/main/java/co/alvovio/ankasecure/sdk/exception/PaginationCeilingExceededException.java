package co.alvovio.ankasecure.sdk.exception;

/**
 * Raised when a key listing spans more than {@value #HARD_PAGE_CAP} pages, exceeding the auto-pagination ceiling.
 */
public final class PaginationCeilingExceededException extends RuntimeException {

    /** Absolute page guard against a runaway server response. */
    public static final int HARD_PAGE_CAP = 10_000;

    /**
     * Kept as long so that key counts beyond the int range fit.
     */
    private final long totalElements;
    private final int totalPages;

    /**
     * The counts are not checked against HARD_PAGE_CAP here; callers decide when to throw.
     */
    public PaginationCeilingExceededException(final long totalElements, final int totalPages) {
        super("Key listing spans " + totalPages + " pages (" + totalElements
                + " keys), exceeding the auto-pagination ceiling of " + HARD_PAGE_CAP
                + " pages. Use listKeys(filters, page, size) and process pages incrementally.");
        this.totalElements = totalElements;
        this.totalPages = totalPages;
    }

    public long getTotalElements() {
        return totalElements;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
