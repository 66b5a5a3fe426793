package co.alvovio.ankasecure.core.cli.interactive.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Properties;

/** Turns the server address a user types into the {@code openapi.scheme/host/port} settings. */
public final class ServerConfigUtil {

    private ServerConfigUtil() {
    }

    /**
     * Accepts {@code https://host[:port]}, {@code host:port} and {@code host}. A missing scheme
     * means https; a missing port is the scheme's default (443 or 80).
     *
     * @throws IllegalArgumentException when the address has another scheme, no host or a bad port
     */
    public static void parseAndSetServerUrl(String url, Properties props) {
        String text = url == null ? "" : url.trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException(missingServerUrlMessage());
        }
        URI uri;
        try {
            uri = new URI(text.contains("://") ? text : "https://" + text);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid server URL: " + text);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http")) {
            throw new IllegalArgumentException("Invalid server URL: " + text + " (the scheme must be https or http)");
        }
        String host = uri.getHost();
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("Invalid server URL: " + text + " (no host name)");
        }
        int port = uri.getPort() > 0 ? uri.getPort() : scheme.equals("https") ? 443 : 80;
        if (port > 65535) {
            throw new IllegalArgumentException("Invalid server URL: " + text + " (bad port)");
        }
        props.setProperty("openapi.scheme", scheme);
        props.setProperty("openapi.host", host);
        props.setProperty("openapi.port", String.valueOf(port));
    }

    /** The refusal shown when no server address was given anywhere. */
    public static String missingServerUrlMessage() {
        return "No server URL configured: pass --url <url> or set ANKASECURE_CRYPTO_SERVER_URL "
                + "(e.g. https://ankasecure.example.com or ankasecure.example.com:443).";
    }
}
