/*
 * Refuses streaming when HTTP/2 is unavailable, either because the negotiated protocol is wrong or
 * because configuration turned HTTP/2 off. Both paths build an exception with status zero, no
 * body, no cause, empty context and UNKNOWN code.
 */
package co.alvovio.ankasecure.sdk.exception;

import java.util.Map;

/**
 * Thrown when a streaming operation is requested over a connection that did not negotiate HTTP/2, or when HTTP/2 is
 * disabled by configuration. The message names the negotiated protocol.
 */
public final class Http2RequiredException extends AnkaSecureSdkException {

    private Http2RequiredException(final String message, final boolean byConfiguration) {
        super(message, 0, null, null, Map.of(), SdkErrorCode.UNKNOWN, null);
    }

    /**
     * For "http/1.1" the message reads "…this connection negotiated HTTP/1.1. …".
     */
    public Http2RequiredException(final String negotiatedProtocol) {
        super("Streaming requires HTTP/2; this connection negotiated "
                + describeProtocol(negotiatedProtocol)
                + ". The request was refused before any body byte was sent.", 0, null, null, Map.of(), SdkErrorCode.UNKNOWN, null);
    }

    /**
     * Maps a protocol id to a readable name: "h2" or "h2_prior_knowledge" give "HTTP/2", null
     * gives "an unknown protocol", and unlisted ids such as "spdy/3" pass through unchanged.
     */
    private static String describeProtocol(final String protocol) {
        if (protocol == null) {
            return "an unknown protocol";
        }
        switch (protocol) {
            case "http/1.1":
                return "HTTP/1.1";
            case "http/1.0":
                return "HTTP/1.0";
            case "h2_prior_knowledge":
            case "h2":
                return "HTTP/2";
            case "h3":
                return "HTTP/3";
            default:
                return protocol;
        }
    }

    /**
     * Goes through the private constructor because this message has no protocol name to insert.
     */
    public static Http2RequiredException disabledByConfiguration() {
        return new Http2RequiredException(
                "Streaming requires HTTP/2, but HTTP/2 is disabled by configuration (okhttp.http2.enabled=false). "
                        + "The request was refused before any body byte was sent.",
                true);
    }
}
