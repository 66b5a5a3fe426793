package co.alvovio.ankasecure.sdk.auth;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.security.SecretChars;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import unnamed.AnkaSecureOpenApiClient;
import unnamed.ApiException;

/**
 * The credential sources an installation may present, in resolution order: the first link whose
 * credential setting is present is the one used.
 */
public final class TokenSourceChain {

    /** One credential source: the setting that declares it and the settings that go with it. */
    public enum Link {
        /** The platform's own client id and secret (client-credentials grant). */
        NATIVE_CLIENT_SECRET(AuthSetting.CLIENT_SECRET, List.of(), List.of(), false),
        /** A token obtained here from the workload's own authorization server (client-credentials grant). */
        EXTERNAL_CLIENT_CREDENTIALS(AuthSetting.EXTERNAL_ISSUER,
                List.of(AuthSetting.EXTERNAL_CLIENT_ID, AuthSetting.EXTERNAL_CLIENT_SECRET,
                        AuthSetting.EXTERNAL_AUDIENCE, AuthSetting.EXTERNAL_SCOPE),
                List.of(AuthSetting.EXTERNAL_CLIENT_ID, AuthSetting.EXTERNAL_CLIENT_SECRET), true),
        /** An external token given as a value. */
        EXTERNAL_TOKEN(AuthSetting.EXTERNAL_TOKEN, List.of(), List.of(), true),
        /** An external token kept current in a file by an outside agent; re-read on every authentication. */
        EXTERNAL_TOKEN_FILE(AuthSetting.EXTERNAL_TOKEN_FILE, List.of(), List.of(), true),
        /** An external token printed by a command. */
        EXTERNAL_TOKEN_COMMAND(AuthSetting.EXTERNAL_TOKEN_COMMAND,
                List.of(AuthSetting.EXTERNAL_TOKEN_COMMAND_TIMEOUT_MILLIS), List.of(), true),
        /** An assertion signed here with the actor's registered private key. */
        ACTOR_KEY_PAIR(AuthSetting.ACTOR_KEY_FILE,
                List.of(AuthSetting.EXPECTED_AUDIENCE), List.of(AuthSetting.EXPECTED_AUDIENCE), false);

        private final AuthSetting credential;
        private final List<AuthSetting> companions;
        private final List<AuthSetting> requiredCompanions;
        private final boolean externalTokenSource;

        Link(AuthSetting credential, List<AuthSetting> companions, List<AuthSetting> requiredCompanions,
             boolean externalTokenSource) {
            this.credential = credential;
            this.companions = companions;
            this.requiredCompanions = requiredCompanions;
            this.externalTokenSource = externalTokenSource;
        }

        /** The setting whose presence declares this source. */
        public AuthSetting credential() {
            return credential;
        }

        /** The settings that only apply beside this source. */
        public List<AuthSetting> companions() {
            return companions;
        }

        /** The companions this source cannot be presented without. */
        public List<AuthSetting> requiredCompanions() {
            return requiredCompanions;
        }

        /** Whether the source presents a token issued outside the platform. */
        public boolean isExternalTokenSource() {
            return externalTokenSource;
        }
    }

    private TokenSourceChain() {
    }

    /**
     * Opens a token source for {@code link} that obtains its tokens through {@code api} and keeps
     * that client's bearer token current. Nothing is requested until the first access token.
     */
    public static TokenSource open(Link link, AuthSettings settings, AnkaSecureOpenApiClient api) {
        RenewingTokenSource.Minter minter = switch (link) {
            case NATIVE_CLIENT_SECRET -> () -> {
                try (SecretChars secret = settings.secret(AuthSetting.CLIENT_SECRET)) {
                    return api.authenticateApplication2(actorId(settings), secret);
                }
            };
            case EXTERNAL_CLIENT_CREDENTIALS -> exchanging(api, settings, () -> {
                try (SecretChars secret = settings.secret(AuthSetting.EXTERNAL_CLIENT_SECRET)) {
                    return ExternalTokens.fromIssuer(settings.value(AuthSetting.EXTERNAL_ISSUER),
                            settings.value(AuthSetting.EXTERNAL_CLIENT_ID), secret,
                            settings.value(AuthSetting.EXTERNAL_AUDIENCE), settings.value(AuthSetting.EXTERNAL_SCOPE));
                }
            });
            case EXTERNAL_TOKEN -> exchanging(api, settings, () -> settings.value(AuthSetting.EXTERNAL_TOKEN));
            case EXTERNAL_TOKEN_FILE -> exchanging(api, settings,
                    () -> ExternalTokens.fromFile(Path.of(settings.value(AuthSetting.EXTERNAL_TOKEN_FILE))));
            case EXTERNAL_TOKEN_COMMAND -> exchanging(api, settings, new CommandExternalTokenProvider(
                    settings.value(AuthSetting.EXTERNAL_TOKEN_COMMAND),
                    settings.value(AuthSetting.EXTERNAL_TOKEN_COMMAND_TIMEOUT_MILLIS))::token);
            case ACTOR_KEY_PAIR -> exchanging(api, settings, () -> ExternalTokens.actorAssertion(
                    Path.of(settings.value(AuthSetting.ACTOR_KEY_FILE)), actorId(settings),
                    settings.value(AuthSetting.EXPECTED_AUDIENCE)));
        };
        return new RenewingTokenSource(api, link, minter);
    }

    /** Obtains the subject token afresh on every mint and exchanges it for a platform token. */
    private static RenewingTokenSource.Minter exchanging(AnkaSecureOpenApiClient api, AuthSettings settings,
                                                         Supplier<String> subject) {
        return () -> exchange(api, subject.get(), actorId(settings), settings.value(AuthSetting.TENANT));
    }

    /** The actor (client) id, from its stored secret or its plain value; null when absent. */
    private static String actorId(AuthSettings settings) {
        try (SecretChars id = settings.secret(AuthSetting.CLIENT_ID)) {
            return id == null ? null : new String(id.chars());
        }
    }

    /**
     * RFC 8693 token exchange of {@code subjectToken} at the platform token endpoint, applying the
     * platform token to {@code api}.
     */
    private static String exchange(AnkaSecureOpenApiClient api, String subjectToken, String clientId, String tenantId)
            throws ApiException {
        return api.exchangeToken(subjectToken, clientId, tenantId);
    }

    /**
     * The source these settings present, or empty when they declare none.
     *
     * @throws AnkaSecureSdkException when the selected source presents an external token but no
     *                                tenant is set: such a token names no tenant by itself
     */
    public static Optional<Link> selected(AuthSettings settings) throws AnkaSecureSdkException {
        for (Link link : Link.values()) {
            if (settings.has(link.credential())) {
                if (link.isExternalTokenSource() && !settings.has(AuthSetting.TENANT)) {
                    throw new AnkaSecureSdkException("The configured " + link.name()
                            + " credential is presented on behalf of a tenant, and none is set: pass --tenant or set "
                            + AuthSetting.TENANT.propertyKey() + " in the configuration", 0, null, null, Map.of());
                }
                return Optional.of(link);
            }
        }
        return Optional.empty();
    }
}
