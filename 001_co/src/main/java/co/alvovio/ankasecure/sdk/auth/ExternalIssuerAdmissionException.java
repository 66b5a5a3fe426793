package co.alvovio.ankasecure.sdk.auth;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;

/**
 * An external issuer was refused before any request was sent to it.
 */
public final class ExternalIssuerAdmissionException extends AnkaSecureSdkException {

    public ExternalIssuerAdmissionException(String message) {
        super(message, null);
    }
}
