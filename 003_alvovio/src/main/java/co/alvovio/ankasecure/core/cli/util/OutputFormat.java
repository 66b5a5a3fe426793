package co.alvovio.ankasecure.core.cli.util;

/** Output layout of the listing commands ({@code --format}). */
public enum OutputFormat {
    /** One aligned row per item. */
    TABLE,
    /** Pretty-printed JSON. */
    JSON,
    /** Every field of each item, one per line. */
    DETAILED
}
