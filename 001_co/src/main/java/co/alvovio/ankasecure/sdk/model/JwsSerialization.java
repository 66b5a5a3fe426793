package co.alvovio.ankasecure.sdk.model;

/**
 * JWS output serialization requested from the server.
 */
public enum JwsSerialization {
    COMPACT,
    JSON
}
