package co.alvovio.ankasecure.sdk.auth;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Admission of an external authorization server named as the issuer of workload tokens: it must
 * be an https origin with an optional path, and nothing else.
 */
public final class ExternalIssuerAdmission {

    private ExternalIssuerAdmission() {
    }

    /**
     * Screens the issuer text.
     *
     * @throws ExternalIssuerAdmissionException naming why the issuer is refused
     */
    public static void screenIssuerText(String issuer) throws ExternalIssuerAdmissionException {
        if (issuer == null || issuer.isBlank()) {
            throw new ExternalIssuerAdmissionException("the issuer is empty.");
        }
        URI uri;
        try {
            uri = new URI(issuer.trim());
        } catch (URISyntaxException e) {
            throw new ExternalIssuerAdmissionException("the issuer is not a URL: " + e.getReason() + ".");
        }
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            throw new ExternalIssuerAdmissionException("the issuer must use https; received: " + issuer.trim() + ".");
        }
        if (uri.getHost() == null) {
            throw new ExternalIssuerAdmissionException("the issuer names no host; received: " + issuer.trim() + ".");
        }
        if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new ExternalIssuerAdmissionException(
                    "the issuer must be an origin and path only, without user info, query or fragment.");
        }
    }
}
