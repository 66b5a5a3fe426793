package co.alvovio.ankasecure.core.cli.interactive;

import co.alvovio.ankasecure.cli.common.interactive.InputReader;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;

/**
 * Key ID prompts for the interactive workflows. Each returns the entered KID, or null when the
 * user cancels.
 */
public final class KeySelectionHelper {

    private KeySelectionHelper() {
    }

    /** Any key; with {@code allowList}, 'list' shows every key. */
    public static String selectKey(String prompt, InputReader input, AuthenticatedSdk sdk, boolean allowList) {
        return CryptoInputHelper.selectKeyWithCancel(prompt, input, sdk, allowList, KeyCapabilityFilter.ANY);
    }

    /** A key to encrypt with; 'list' shows only keys that can encrypt. */
    public static String selectEncryptionKey(String prompt, InputReader input, AuthenticatedSdk sdk) {
        return CryptoInputHelper.selectKeyWithCancel(prompt, input, sdk, true, KeyCapabilityFilter.ENCRYPT);
    }

    /** A key to sign with; 'list' shows only keys that can sign. */
    public static String selectSigningKey(String prompt, InputReader input, AuthenticatedSdk sdk) {
        return CryptoInputHelper.selectKeyWithCancel(prompt, input, sdk, true, KeyCapabilityFilter.SIGN);
    }
}
