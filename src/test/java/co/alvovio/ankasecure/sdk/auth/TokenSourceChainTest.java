/*
 * Checks how TokenSourceChain picks one credential source from AuthSettings. The first declared
 * link in chain order wins, a stored native secret ranks ahead of the others, and an external
 * token needs a tenant. CommandExternalTokenProvider.tokenize is also tested on how it splits a
 * command line into arguments.
 */
package co.alvovio.ankasecure.sdk.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.security.SecretChars;

import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class TokenSourceChainTest {

    @Test
    void firstDeclaredSourceInChainOrderWins() {
        Properties props = new Properties();
        props.setProperty(AuthSetting.ACTOR_KEY_FILE.propertyKey(), "/keys/actor.jwk");
        props.setProperty(AuthSetting.EXTERNAL_TOKEN_FILE.propertyKey(), "/run/token");
        props.setProperty(AuthSetting.TENANT.propertyKey(), "7d4e1f0c-0000-4000-8000-000000000001");
        // Both an actor key file and an external token file are set, and the token file is
        // selected, so it comes earlier in the chain.
        assertEquals(Optional.of(TokenSourceChain.Link.EXTERNAL_TOKEN_FILE),
                TokenSourceChain.selected(AuthSettings.builder().overlay(props).build()));

        // A stored (lazily decrypted) native secret comes first in the chain.
        AuthSettings withSecret = AuthSettings.builder().overlay(props)
                .putLazySecret(AuthSetting.CLIENT_SECRET, () -> new SecretChars("s".toCharArray())).build();
        assertEquals(Optional.of(TokenSourceChain.Link.NATIVE_CLIENT_SECRET), TokenSourceChain.selected(withSecret));

        // A blank tenant by itself declares no credential, so no link is selected and the Optional
        // is empty.
        assertTrue(TokenSourceChain.selected(AuthSettings.builder().put(AuthSetting.TENANT, " ").build()).isEmpty());
    }

    @Test
    void externalTokenWithoutTenantIsNotUsable() {
        AuthSettings.Builder builder = AuthSettings.builder().put(AuthSetting.EXTERNAL_TOKEN, "eyJ...");
        // Selecting the external token without a tenant throws instead of returning an empty
        // Optional.
        assertThrows(AnkaSecureSdkException.class, () -> TokenSourceChain.selected(builder.build()));
        // The tenant override is applied last and makes the same settings usable.
        assertEquals(Optional.of(TokenSourceChain.Link.EXTERNAL_TOKEN),
                TokenSourceChain.selected(builder.put(AuthSetting.TENANT, "7d4e1f0c-0000-4000-8000-000000000001").build()));
    }

    @Test
    void commandLineSplitsOnWhitespaceAndKeepsQuotedRuns() {
        assertEquals(List.of("/usr/bin/get-token", "--audience", "api://x y", ""),
                CommandExternalTokenProvider.tokenize(" /usr/bin/get-token  --audience \"api://x y\" \"\""));
        // An unclosed quote is rejected, and so is a line of only whitespace, which has no
        // command.
        assertThrows(IllegalArgumentException.class, () -> CommandExternalTokenProvider.tokenize("get \"open"));
        assertThrows(IllegalArgumentException.class, () -> CommandExternalTokenProvider.tokenize("   "));
    }
}
