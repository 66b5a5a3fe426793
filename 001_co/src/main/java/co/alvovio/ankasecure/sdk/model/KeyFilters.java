package co.alvovio.ankasecure.sdk.model;

/**
 * Filters for key listing; a null component does not filter.
 *
 * @param origin     key origin name, for example {@code GENERATED}
 * @param restricted restricted flag
 * @param kty        key type
 * @param status     key status
 */
public record KeyFilters(String origin, Boolean restricted, String kty, String status) {

    /** No filtering. */
    public static KeyFilters none() {
        return new KeyFilters(null, null, null, null);
    }
}
