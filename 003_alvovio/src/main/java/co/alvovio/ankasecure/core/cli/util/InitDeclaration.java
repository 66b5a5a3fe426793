/*
 * Decides, from one init invocation's inputs alone, whether the authentication configuration it
 * would record can work, and then removes what the chosen credential supersedes. declaredSources
 * finds which token sources have their credential given. rejectUnusable builds on that and runs a
 * fixed sequence of checks, each throwing IllegalStateException on its first finding. Messages
 * name the environment variable when a setting came from the environment, and the command-line
 * flag otherwise. requireActorUuid and clearSuperseded are separate entry points, and all members
 * are static with no shared mutable state.
 */
package co.alvovio.ankasecure.core.cli.util;

import co.alvovio.ankasecure.sdk.auth.AuthSetting;
import co.alvovio.ankasecure.sdk.auth.CommandExternalTokenProvider;
import co.alvovio.ankasecure.sdk.auth.ExternalIssuerAdmission;
import co.alvovio.ankasecure.sdk.auth.ExternalIssuerAdmissionException;
import co.alvovio.ankasecure.sdk.auth.TokenSourceChain;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * What one {@code ankasecure init} invocation is presenting, and — decided
 * entirely from that invocation's own inputs, before anything is written —
 * whether the configuration it would leave behind can authenticate at all.
 *
 * <p>The credential kind is recorded as a <em>choice</em>, not inferred:
 * whichever source was supplied is the one the installation presents, so
 * "more than one" is refused outright rather than resolved by order.
 * Companions are only accepted beside the credential they belong to, and a
 * declared credential must carry the companions it requires.
 */
public final class InitDeclaration {

    /** Guidance on the external audience value, shared by the rejection messages. */
    public static final String EXTERNAL_AUDIENCE_GUIDANCE =
            "copy this value from the ANKASecure console; do not compose it by hand";

    /**
     * Indexed directly by the number of declared sources, so two declared sources read "two". The
     * switch in alternativeCompanions must cover every Link constant and lists six, so a count
     * never exceeds the last entry.
     */
    private static final String[] COUNTS = {"no", "one", "two", "three", "four", "five", "six"};

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private InitDeclaration() {
    }

    /**
     * The sources named: those whose credential is present here, either as a
     * non-blank setting or among the supplied secrets. Companions are not
     * counted as credentials; they are checked by {@link #rejectCompanionProblems}.
     */
    public static Set<TokenSourceChain.Link> declaredSources(
            Map<AuthSetting, String> settings, Set<AuthSetting> suppliedSecrets) {
        // The null checks fail fast with the parameter's name, before any lookup, because the
        // given helper dereferences both collections.
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(suppliedSecrets, "suppliedSecrets");
        // Insertion order follows Link.values(), so rejection messages list sources in enum order
        // whatever order the user typed them in.
        Set<TokenSourceChain.Link> declared = new LinkedHashSet<>();
        for (TokenSourceChain.Link source : TokenSourceChain.Link.values()) {
            // A source counts only through its credential setting. A value of "   " does not
            // count, but a setting in suppliedSecrets counts even with no map entry.
            if (given(settings, suppliedSecrets, source.credential())) {
                declared.add(source);
            }
        }
        return declared;
    }

    /**
     * Rejects an invocation whose resulting configuration cannot authenticate
     * — purely from the inputs it presents.
     *
     * @param fromEnvironment the settings supplied through environment
     *                        variables rather than the command line: their
     *                        advice names the variable instead of the flag.
     * @throws IllegalStateException naming what to pass or remove
     */
    public static void rejectUnusable(Map<AuthSetting, String> settings,
                                      Set<AuthSetting> suppliedSecrets,
                                      Set<AuthSetting> fromEnvironment) {
        // The other two arguments are checked inside declaredSources; this one is checked here
        // because only the message builders read it.
        Objects.requireNonNull(fromEnvironment, "fromEnvironment");
        Set<TokenSourceChain.Link> declared = declaredSources(settings, suppliedSecrets);
        // The order of these checks decides which problem is reported. A doubled credential is
        // reported before any companion complaint, and malformed values are parsed only after the
        // structure is accepted.
        rejectMoreThanOneCredential(declared, fromEnvironment);
        rejectCompanionProblems(settings, suppliedSecrets, declared, fromEnvironment);
        rejectMissingAlternative(settings, suppliedSecrets, declared, fromEnvironment);
        rejectMalformedValues(settings);
    }

    /**
     * Validates, does not pick. {@code --client-id} is the <em>actor</em> id
     * and must be present and a well-formed UUID.
     *
     * @throws IllegalStateException naming what is wrong
     */
    public static void requireActorUuid(String clientId) {
        // A blank id such as "  " is treated exactly like an absent one.
        if (clientId == null || clientId.isBlank()) {
            throw new IllegalStateException(
                    "--client-id is required: every credential kind names the actor it belongs to, "
                            + "and the platform resolves that actor before it parses anything else, so a "
                            + "configuration without one is refused at the first authentication.");
        }
        try {
            // The parsed UUID is discarded; only the parse matters. Surrounding whitespace is
            // tolerated, and the trimmed text is what the message echoes.
            UUID.fromString(clientId.trim());
        } catch (IllegalArgumentException malformed) {
            throw new IllegalStateException(
                    "--client-id must be the actor UUID the platform issued; received: "
                            + clientId.trim()
                            + ". The platform resolves the actor from this value, so a configuration "
                            + "carrying anything else is refused at the first authentication - locally, "
                            + "before a request is sent.");
        }
    }

    /**
     * Clears every source other than the declared one: its credential
     * property, its companions' properties, and any credential stored for it.
     */
    public static void clearSuperseded(Properties configuration, TokenSourceChain.Link declared) {
        Objects.requireNonNull(configuration, "configuration");
        Objects.requireNonNull(declared, "declared");
        // Every source except the declared one is cleared, so switching credential kinds never
        // leaves an older credential active beside the new one.
        for (TokenSourceChain.Link source : TokenSourceChain.Link.values()) {
            if (source == declared) {
                continue;
            }
            configuration.remove(source.credential().propertyKey());
            for (AuthSetting companion : source.companions()) {
                configuration.remove(companion.propertyKey());
            }
            // Stored credentials are removed through CliConfigFile as well as from the plain
            // properties, so no trace of a superseded source survives.
            CliConfigFile.removeStoredCredential(configuration, source);
        }
    }

    private static void rejectMoreThanOneCredential(Set<TokenSourceChain.Link> declared,
                                                    Set<AuthSetting> fromEnvironment) {
        // Zero or one declared source passes here. Zero is left to the later checks.
        if (declared.size() < 2) {
            return;
        }
        List<String> names = new ArrayList<>();
        // The flag starts true and is ANDed per source, so a single non-external source among the
        // declared ones selects the second explanation.
        boolean allExternal = true;
        for (TokenSourceChain.Link source : declared) {
            names.add(named(source, fromEnvironment));
            allExternal &= source.isExternalTokenSource();
        }
        String reason = allExternal
                ? " The external sources are all ways of naming ONE token - obtained elsewhere "
                        + "or obtained here, it is still one token carried across one hop - not a "
                        + "fallback order, so choosing between them would mean the source you added never "
                        + "runs and nothing says so."
                : " They are different credential kinds, and the chain that resolves them prefers one "
                        + "silently - so the one you added last is the one that would never run.";
        // With three declared sources named a, b and c, this reads "init was given three
        // credentials: a, b and c."
        throw new IllegalStateException("init was given " + COUNTS[declared.size()] + " credentials: "
                + join(names) + ". This installation presents ONE, and init records which one, so exactly"
                + " one may be named." + reason + " Pass exactly one. A credential this configuration "
                + "already names does not have to be removed first: init clears the source it supersedes.");
    }

    private static void rejectCompanionProblems(Map<AuthSetting, String> settings,
                                                Set<AuthSetting> suppliedSecrets,
                                                Set<TokenSourceChain.Link> declared,
                                                Set<AuthSetting> fromEnvironment) {
        // All sources are walked, not just declared ones, so a companion supplied without its
        // credential is caught too.
        for (TokenSourceChain.Link source : TokenSourceChain.Link.values()) {
            for (AuthSetting companion : source.companions()) {
                boolean companionGiven = given(settings, suppliedSecrets, companion);
                // A companion given beside an undeclared source is refused. The remedy says to
                // unset its environment variable if it came from there, and to drop it otherwise.
                if (companionGiven && !declared.contains(source)) {
                    String remedy = fromEnvironment.contains(companion)
                            ? "unset " + companion.environmentVariable() + " in this environment."
                            : "drop it.";
                    throw new IllegalStateException(nameOf(companion, fromEnvironment) + " only applies to "
                            + named(source, fromEnvironment) + ", which this invocation does not name."
                            + " Recording it alone would persist a value nothing ever reads. Pass the"
                            + " credential it belongs to, or " + remedy);
                }
                // A declared source must carry each of its required companions.
                if (!companionGiven && declared.contains(source)
                        && source.requiredCompanions().contains(companion)) {
                    // The first required companion missing, in companion order, is the one
                    // reported. Only companions in requiredCompanions are enforced here;
                    // alternatives are handled separately.
                    throw new IllegalStateException(named(source, fromEnvironment) + " needs "
                            + flagOf(companion) + ": " + whyRequired(companion));
                }
            }
        }
    }

    /**
     * A declared source with alternative companions must name at least one of
     * them; none of them is required on its own.
     */
    private static void rejectMissingAlternative(Map<AuthSetting, String> settings,
                                                 Set<AuthSetting> suppliedSecrets,
                                                 Set<TokenSourceChain.Link> declared,
                                                 Set<AuthSetting> fromEnvironment) {
        // Only declared sources are checked, and the first one lacking all its alternatives
        // throws.
        for (TokenSourceChain.Link source : declared) {
            List<AuthSetting> alternatives = alternativeCompanions(source);
            // Sources with no alternative companions skip the check entirely.
            if (alternatives.isEmpty()) {
                continue;
            }
            boolean anyGiven = false;
            for (AuthSetting alternative : alternatives) {
                // OR-accumulation means one alternative suffices. For EXTERNAL_CLIENT_CREDENTIALS,
                // giving only the scope passes.
                anyGiven |= given(settings, suppliedSecrets, alternative);
            }
            if (anyGiven) {
                continue;
            }
            throw new IllegalStateException(named(source, fromEnvironment)
                    + " needs to say which token the external authorization server should mint, "
                    + "and this declaration names neither way of saying it: pass "
                    + alternativesSentence(alternatives)
                    + ". Which of the two applies is a property of that server - some take an "
                    + "audience parameter, others derive the same thing from a scope and have no "
                    + "audience parameter at all - and its own documentation says which. Neither is "
                    + "required on its own; a declaration carrying neither is refused at the first "
                    + "authentication, locally, before a request is sent. If it is the audience: "
                    + "ANKASecure matches it by exact equality over the members of aud, and a "
                    + "mismatch is answered by a 401 that names no cause - so " + EXTERNAL_AUDIENCE_GUIDANCE + ".");
        }
    }

    /**
     * The companions that say which token to mint, in the order they are
     * listed in the rejection message; empty for sources that need none.
     */
    static List<AuthSetting> alternativeCompanions(TokenSourceChain.Link source) {
        // This switch has no default, so adding a Link constant fails compilation until it is
        // classified here.
        return switch (source) {
            case EXTERNAL_CLIENT_CREDENTIALS -> List.of(
                    AuthSetting.EXTERNAL_AUDIENCE, AuthSetting.EXTERNAL_SCOPE);
            case EXTERNAL_TOKEN, EXTERNAL_TOKEN_FILE, EXTERNAL_TOKEN_COMMAND,
                    ACTOR_KEY_PAIR, NATIVE_CLIENT_SECRET -> List.of();
        };
    }

    private static String alternativesSentence(List<AuthSetting> alternatives) {
        List<String> phrases = new ArrayList<>();
        for (AuthSetting alternative : alternatives) {
            phrases.add(flagOf(alternative) + " (or set " + alternative.environmentVariable()
                    + " in the environment)");
        }
        // For two alternatives this yields "--external-audience (or set V1 in the environment) or
        // --external-scope (or set V2 in the environment)", where V1 and V2 are those settings'
        // variable names.
        return String.join(" or ", phrases);
    }

    private static void rejectMalformedValues(Map<AuthSetting, String> settings) {
        // The tenant is optional. A missing or blank value skips the check, and a present one must
        // parse as a UUID after trimming.
        String tenant = settings.get(AuthSetting.TENANT);
        if (tenant != null && !tenant.isBlank()) {
            try {
                UUID.fromString(tenant.trim());
            } catch (IllegalArgumentException malformed) {
                throw new IllegalStateException("--tenant must be a tenant UUID; received: "
                        + tenant.trim());
            }
        }
        String issuer = settings.get(AuthSetting.EXTERNAL_ISSUER);
        if (issuer != null && !issuer.isBlank()) {
            // The issuer is trimmed before screening, so surrounding whitespace never causes a
            // refusal.
            rejectUnusableIssuer(issuer.trim());
        }
        String command = settings.get(AuthSetting.EXTERNAL_TOKEN_COMMAND);
        if (command != null && !command.isBlank()) {
            try {
                // The tokenized result is discarded; tokenizing serves only to surface the
                // tokenizer's complaint early. Its message is embedded in the rejection.
                CommandExternalTokenProvider.tokenize(command.trim());
            } catch (IllegalArgumentException malformed) {
                throw new IllegalStateException("--external-token-command is not a usable command line: "
                        + malformed.getMessage()
                        + " Whitespace separates arguments and a double-quoted run is one argument; "
                        + "nothing else is interpreted.");
            }
        }
        String timeout = settings.get(AuthSetting.EXTERNAL_TOKEN_COMMAND_TIMEOUT_MILLIS);
        if (timeout != null && !timeout.isBlank()) {
            try {
                // Only the parse is checked. "-5" parses and passes, while "1.5", "10ms" or a
                // value beyond the long range throws.
                Long.parseLong(timeout.trim());
            } catch (NumberFormatException malformed) {
                throw new IllegalStateException("--external-token-command-timeout-ms must be a whole "
                        + "number of milliseconds; received: " + timeout.trim() + ".");
            }
        }
    }

    /**
     * {@code --external-issuer} gets the screening of {@link ExternalIssuerAdmission},
     * the same admission the first authentication applies.
     */
    private static void rejectUnusableIssuer(String issuer) {
        try {
            ExternalIssuerAdmission.screenIssuerText(issuer);
        } catch (ExternalIssuerAdmissionException refused) {
            // The admission exception is kept as the cause, so its details remain available beyond
            // the message text.
            throw new IllegalStateException("--external-issuer is refused by the same admission the "
                    + "first authentication applies, locally and before a request is sent: "
                    + refused.getMessage(), refused);
        }
    }

    private static String whyRequired(AuthSetting companion) {
        // Companions without a specific explanation fall to the default sentence.
        return switch (companion) {
            case EXTERNAL_CLIENT_ID -> "it is the client id of the registration at that "
                    + "authorization server, and the client-credentials grant is performed with it.";
            case EXTERNAL_CLIENT_SECRET -> "a client-credentials grant is the presentation of that "
                    + "registration's secret, so there is no grant to perform without it. Set "
                    + AuthSetting.EXTERNAL_CLIENT_SECRET.environmentVariable()
                    + " in the environment (recommended for CI: an inline value is visible in the process "
                    + "listing), or pass --external-client-secret with no value to be prompted for it.";
            case EXPECTED_AUDIENCE -> "it is the value the deployment returned when the key pair was "
                    + "registered, and an assertion cannot be minted without it.";
            default -> "the credential cannot be presented without it.";
        };
    }

    /**
     * A source is named by its credential setting, in the same environment-or-flag form as any
     * other setting.
     */
    private static String named(TokenSourceChain.Link source, Set<AuthSetting> fromEnvironment) {
        return nameOf(source.credential(), fromEnvironment);
    }

    private static String nameOf(AuthSetting setting, Set<AuthSetting> fromEnvironment) {
        // A setting supplied through the environment is named by its variable, because the advice
        // must point where the value actually came from.
        return fromEnvironment.contains(setting) ? setting.environmentVariable() : flagOf(setting);
    }

    private static String flagOf(AuthSetting setting) {
        // This switch is exhaustive with no default. EXTERNAL_TOKEN has no flag here, so its
        // property key is shown instead.
        return switch (setting) {
            case CLIENT_ID -> "--client-id";
            case CLIENT_SECRET -> "--client-secret";
            case EXTERNAL_TOKEN -> setting.propertyKey();
            case EXTERNAL_TOKEN_FILE -> "--external-token-file";
            case EXTERNAL_TOKEN_COMMAND -> "--external-token-command";
            case EXTERNAL_TOKEN_COMMAND_TIMEOUT_MILLIS -> "--external-token-command-timeout-ms";
            case EXTERNAL_ISSUER -> "--external-issuer";
            case EXTERNAL_AUDIENCE -> "--external-audience";
            case EXTERNAL_SCOPE -> "--external-scope";
            case EXTERNAL_CLIENT_ID -> "--external-client-id";
            case EXTERNAL_CLIENT_SECRET -> "--external-client-secret";
            case ACTOR_KEY_FILE -> "--actor-key-file";
            case EXPECTED_AUDIENCE -> "--expected-audience";
            case TENANT -> "--tenant";
        };
    }

    /** Set to a non-blank value in the settings, or among the supplied secrets. */
    private static boolean given(Map<AuthSetting, String> settings, Set<AuthSetting> suppliedSecrets,
                                 AuthSetting setting) {
        // A supplied secret counts as given even when the settings map holds no value for it.
        return isSet(settings, setting) || suppliedSecrets.contains(setting);
    }

    private static boolean isSet(Map<AuthSetting, String> settings, AuthSetting setting) {
        String value = settings.get(setting);
        // Null and whitespace-only values are both treated as not set.
        return value != null && !value.isBlank();
    }

    private static String join(List<String> names) {
        // The only caller passes two or more names. For ["a", "b"] this gives "a and b", and for
        // ["a", "b", "c"] it gives "a, b and c".
        if (names.size() == 1) {
            return names.get(0);
        }
        return String.join(", ", names.subList(0, names.size() - 1)) + " and "
                + names.get(names.size() - 1);
    }
}
