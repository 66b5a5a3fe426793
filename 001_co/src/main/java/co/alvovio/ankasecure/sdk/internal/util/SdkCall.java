package co.alvovio.ankasecure.sdk.internal.util;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Single transport helper that runs a generated-client call and translates
 * exceptions to {@code AnkaSecureSdkException}.
 *
 * @see ExceptionTranslator
 */
public final class SdkCall {

    private SdkCall() {
    }

    /**
     * Runs the call, translating any exception.
     *
     * <p>Any exception thrown by the call is re-bound to the public unchecked
     * SDK exception so caller code stays free of try/catch.
     *
     * @param messageKey i18n message key
     * @param context    structured key-value context (may be null)
     * @param call       the work; must not be null
     * @param args       bundle format args
     * @param <R>        return type
     * @return value returned by {@code call}
     */
    public static <R> R of(String messageKey,
                           Map<String, String> context,
                           Callable<R> call,
                           Object... args) {
        try {
            // Any Exception, checked or unchecked, is translated; Errors pass through untouched.
            return call.call();
        } catch (Exception cause) {
            // A missing messageKey makes the bundle lookup throw MissingResourceException from
            // here instead of the translated exception.
            throw ExceptionTranslator.translateI18n(messageKey, cause, context, args);
        }
    }
}
