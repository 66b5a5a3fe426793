package co.alvovio.ankasecure.core.cli.util;

import co.alvovio.ankasecure.cli.common.crypto.CryptoUtil;
import co.alvovio.ankasecure.core.cli.AnkaSecureCLI;
import co.alvovio.ankasecure.core.cli.interactive.util.ServerConfigUtil;
import co.alvovio.ankasecure.sdk.auth.AuthSetting;
import co.alvovio.ankasecure.sdk.auth.TokenSourceChain;
import co.alvovio.ankasecure.sdk.security.EnvScrubber;
import co.alvovio.ankasecure.sdk.security.Zeroization;

import java.io.File;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Handles the `init` command functionality.
 * Collects AnkaSecure connection and credential configuration, interactively unless silent.
 */
public final class CliInit {

    private static final ResourceBundle MSG = AnkaSecureCLI.MSG;
    private static final Logger USER_LOG = AnkaSecureCLI.USER_LOG;
    private static final Logger DEV_LOG = AnkaSecureCLI.DEV_LOG;

    /**
     * The federated-identity settings `init` reads from the process environment
     * when the caller has not named them.
     */
    private static final List<AuthSetting> FEDERATED_SETTINGS_READ_FROM_ENVIRONMENT =
            List.of(AuthSetting.EXTERNAL_ISSUER, AuthSetting.EXTERNAL_CLIENT_ID,
                    AuthSetting.EXTERNAL_AUDIENCE, AuthSetting.EXTERNAL_SCOPE);

    /** The resolved settings, paired with those the environment supplied. */
    private record FederatedResolution(Map<AuthSetting, String> settings,
                                       Set<AuthSetting> fromEnvironment) {}

    private CliInit() {
        // Utility class
    }

    /** True when the environment names a value for {@code setting}. */
    private static boolean environmentSupplies(AuthSetting setting) {
        // A blank value is treated the same as an unset one.
        String value = EnvironmentVariableLoader.get(setting, null);
        return value != null && !value.isBlank();
    }

    /**
     * Executes the initialisation process.
     *
     * @param props          Properties to populate
     * @param force          Overwrite existing credentials if present
     * @param silent         Non-interactive mode
     * @param url            AnkaSecure server URL
     * @param insecure       Skip TLS verification
     * @param cid            Client ID
     * @param csec           Client Secret
     * @param externalClientSecret Cleartext external client secret (sealed under KEK), or {@code null}
     * @param cfgPath        Custom config file path
     * @param credentialSettings Credential settings given on the command line, or {@code null}
     * @throws IllegalStateException if validation fails or credentials already exist
     */
    public static void execute(Properties props, boolean force, boolean silent,
                              String url, boolean insecure, String cid,
                              String csec, String externalClientSecret, String cfgPath,
                              Map<AuthSetting, String> credentialSettings) {
        
        // Validate existing credentials
        if (CliIo.hasStoredCredentials(props) && !force) {
            if (!silent) {
                System.err.println(MSG.getString("cliAlreadyInitialized"));
                System.err.println(MSG.getString("cliUseForceToOverwrite"));
            }
            // Silent mode suppresses the messages but still throws, so a script sees the failure.
            throw new IllegalStateException("Already initialised");
        }

        // Fill in the federated identity settings the deployment declared
        // through the environment where the caller named none.
        FederatedResolution resolution = withFederatedEnvironment(
                credentialSettings == null ? Map.of() : credentialSettings);
        Map<AuthSetting, String> settings = resolution.settings();
        Set<AuthSetting> suppliedSecrets = suppliedSecrets(settings, csec, externalClientSecret);

        // Refuse an unusable declaration before anything is prompted or written.
        InitDeclaration.rejectUnusable(settings, suppliedSecrets, resolution.fromEnvironment());
        // The first declared source wins. With nothing declared, the native client secret is
        // assumed and the external branch below is skipped.
        TokenSourceChain.Link declaredSource = InitDeclaration
                .declaredSources(settings, suppliedSecrets).stream().findFirst()
                .orElse(TokenSourceChain.Link.NATIVE_CLIENT_SECRET);
        boolean externalIdentityConfigured = declaredSource != TokenSourceChain.Link.NATIVE_CLIENT_SECRET;

        // Plaintext settings: recorded verbatim.
        for (Map.Entry<AuthSetting, String> entry : settings.entrySet()) {
            // Blank values are skipped, so they never erase an existing property. Others are
            // stored trimmed.
            if (entry.getValue() != null && !entry.getValue().isBlank()) {
                props.setProperty(entry.getKey().propertyKey(), entry.getValue().trim());
            }
        }

        // Silent mode fails before anything is stored when neither a native
        // credential nor an external identity can be resolved.
        boolean nativeCredentialResolvable =
                (cid != null && !cid.isBlank() || environmentSupplies(AuthSetting.CLIENT_ID))
                        && (csec != null && !csec.isBlank() || environmentSupplies(AuthSetting.CLIENT_SECRET));
        // This check runs before the URL, TLS and credential steps, so a silent run that can
        // resolve nothing throws before any prompt or store. It also means the silent native path
        // never reaches readPwd: csec then comes from the argument or a non-blank environment
        // value.
        if (silent && !nativeCredentialResolvable && !externalIdentityConfigured) {
            throw new IllegalStateException(MSG.getString("cliInitSilentCredentialError"));
        }

        // Get AnkaSecure URL
        // Precedence: 1) explicit --url (CLI flag), 2) SERVER_URL env, 3) prompt.
        
        if (url == null || url.isBlank()) {
            // The environment is consulted only when no usable flag was given.
            url = EnvironmentVariableLoader.getString("SERVER_URL", null);
        }

        if ((url == null || url.isBlank()) && !silent) {
            System.out.print("Enter server URL (e.g., https://ankasecure.example.com or ankasecure.example.com:443): ");
            url = readLine(silent);
        }

        // In silent mode readLine returns "", so without a flag or SERVER_URL this reaches the
        // configuredHost check. An existing host is kept, not overwritten.
        if (url != null && !url.isBlank()) {
            ServerConfigUtil.parseAndSetServerUrl(url, props);
        } else if (configuredHost(props) == null) {
            // An existing server binding survives re-initialisation: only a
            // configuration with no server at all is an error.
            throw new IllegalStateException(ServerConfigUtil.missingServerUrlMessage());
        }

        // TLS configuration
        if (!insecure) {
            // A true flag on the command line is final. Otherwise the environment decides, then
            // the prompt, where only "y" or "yes" in any case enables it. Anything else, including
            // a null read, leaves verification on.
            insecure = EnvironmentVariableLoader.getBoolean("SKIP_TLS_VERIFY", false);
            
            if (!insecure && !silent) {
                System.out.print("Skip TLS certificate verification? (for self-signed certs) [y/N]: ");
                String tlsResponse = readLine(silent);
                insecure = tlsResponse != null && 
                          (tlsResponse.equalsIgnoreCase("y") || tlsResponse.equalsIgnoreCase("yes"));
            }
        }
        // This is written on every run, so re-initialising without the flag resets an earlier
        // true.
        props.setProperty("openapi.insecureSkipTlsVerify", String.valueOf(insecure));

        if (insecure && !silent) {
            System.out.println("WARNING: TLS verification disabled - not suitable for production");
        }

        // Get client credentials
        if (cid == null || cid.isBlank()) {
            cid = EnvironmentVariableLoader.get(AuthSetting.CLIENT_ID, null);
            // With an external identity the client id is not prompted for and may stay null; it is
            // still passed to requireActorUuid.
            if ((cid == null || cid.isBlank()) && !externalIdentityConfigured) {
                if (!silent) System.out.print(MSG.getString("enterClientIdPrompt") + ": ");
                cid = readLine(silent);
            }
        }
        // Fail early when the client id is not a usable actor identity.
        InitDeclaration.requireActorUuid(cid);

        // The external path stores and returns here, so a native client secret is never asked for,
        // read or scrubbed when an external identity is declared.
        if (externalIdentityConfigured) {
            // A client id given alongside the external identity is recorded too.
            if (cid != null && !cid.isBlank()) {
                // This records the id only. The seal for the external grant covers just its
                // secret.
                props.setProperty(AuthSetting.CLIENT_ID.propertyKey(), cid.trim());
            }
            // Remove credentials of sources the declaration no longer names.
            InitDeclaration.clearSuperseded(props, declaredSource);
            // Only the client-credentials grant carries a secret to store.
            if (declaredSource == TokenSourceChain.Link.EXTERNAL_CLIENT_CREDENTIALS) {
                storeExternalClientSecret(props, resolveExternalClientSecret(externalClientSecret));
            }
            // The file is written before the completion message, so the message appears only after
            // a successful store.
            store(props, cfgPath);
            if (!silent) {
                System.out.println(MSG.getString("cliInitCompleted"));
                if (declaredSource == TokenSourceChain.Link.EXTERNAL_CLIENT_CREDENTIALS
                        && settings.get(AuthSetting.EXTERNAL_AUDIENCE) != null) {
                    // The audience hint is shown only for the client-credentials grant with an
                    // audience set.
                    System.out.println("  Audience: " + MSG.getString("externalAudienceGuidance") + ".");
                }
            }
            return;
        }

        if (csec == null || csec.isBlank()) {
            // Fall back to the environment, then to a prompt.
            csec = EnvironmentVariableLoader.get(AuthSetting.CLIENT_SECRET, null);
            // Scrub the env-var once consumed so child processes do not inherit it. Best-effort.
            if (csec != null && !csec.isBlank()) {
                // The variable is scrubbed only when it held a usable value. Failure to unset it
                // is not reported.
                EnvScrubber.tryUnset(AuthSetting.CLIENT_SECRET.environmentVariable());
            }
            if (csec == null || csec.isBlank()) {
                if (!silent) System.out.print(MSG.getString("enterClientSecretPrompt") + ": ");
                csec = readPwd(silent);
            }
        }

        // Seal the client id and secret into the configuration.
        storeNativeCredential(props, cid, csec);

        store(props, cfgPath);
        if (!silent) System.out.println(MSG.getString("cliInitCompleted"));
    }

    /**
     * Seals the native client id and client secret into the configuration,
     * under one freshly derived key.
     *
     * @param props        the configuration being authored
     * @param clientId     the actor identity
     * @param clientSecret the secret to seal
     */
    public static void storeNativeCredential(Properties props,
                                             String clientId, String clientSecret) {
        Objects.requireNonNull(props, "props");
        // storeCiphertexts looks values up by name, so these names must match the link's declared
        // ciphertext keys. Insertion order has no effect.
        Map<String, String> secrets = new LinkedHashMap<>();
        secrets.put("clientIdEnc", clientId);
        secrets.put("clientSecretEnc", clientSecret);
        storeCiphertexts(props, TokenSourceChain.Link.NATIVE_CLIENT_SECRET, secrets);
    }

    /**
     * The settings `init` is given with every federated setting the environment
     * declares filled in. The environment contributes only where the caller
     * named nothing.
     *
     * Which of these the environment actually supplied comes back alongside.
     */
    private static FederatedResolution withFederatedEnvironment(Map<AuthSetting, String> stated) {
        Map<AuthSetting, String> resolved = new EnumMap<>(AuthSetting.class);
        // Stated values are copied first, so the environment only fills settings the caller left
        // null or blank. Values taken from it are trimmed and remembered in fromEnvironment.
        resolved.putAll(stated);
        Set<AuthSetting> fromEnvironment = EnumSet.noneOf(AuthSetting.class);
        for (AuthSetting setting : FEDERATED_SETTINGS_READ_FROM_ENVIRONMENT) {
            String named = resolved.get(setting);
            if (named != null && !named.isBlank()) continue;
            String supplied = EnvironmentVariableLoader.get(setting, null);
            if (supplied != null && !supplied.isBlank()) {
                resolved.put(setting, supplied.trim());
                fromEnvironment.add(setting);
            }
        }
        return new FederatedResolution(resolved, fromEnvironment);
    }

    /** Every secret the caller actually presented, by the setting that carried it. */
    private static Set<AuthSetting> suppliedSecrets(Map<AuthSetting, String> settings,
                                                    String csec, String externalClientSecret) {
        Set<AuthSetting> supplied = EnumSet.noneOf(AuthSetting.class);
        if (csec != null && !csec.isBlank()) {
            supplied.add(AuthSetting.CLIENT_SECRET);
        }
        // The external secret counts as supplied when passed directly, or when
        // an issuer is declared and the environment carries the secret.
        if (externalClientSecret != null && !externalClientSecret.isBlank()) {
            supplied.add(AuthSetting.EXTERNAL_CLIENT_SECRET);
        } else {
            // The issuer here may itself have come from the environment, since settings is already
            // resolved.
            String issuer = settings.get(AuthSetting.EXTERNAL_ISSUER);
            if (issuer != null && !issuer.isBlank()
                    && environmentSupplies(AuthSetting.EXTERNAL_CLIENT_SECRET)) {
                supplied.add(AuthSetting.EXTERNAL_CLIENT_SECRET);
            }
        }
        return supplied;
    }

    /**
     * Resolves the external-identity client secret from the argument or the
     * {@link AuthSetting#EXTERNAL_CLIENT_SECRET} environment variable, and
     * fails when neither supplies it.
     */
    private static String resolveExternalClientSecret(String supplied) {
        // A secret passed directly wins and leaves the environment untouched; only one read from
        // the environment is scrubbed.
        if (supplied != null && !supplied.isBlank()) return supplied;
        String fromEnvironment = EnvironmentVariableLoader.get(AuthSetting.EXTERNAL_CLIENT_SECRET, null);
        if (fromEnvironment != null && !fromEnvironment.isBlank()) {
            // Scrub once consumed so child processes do not inherit it. Best-effort.
            EnvScrubber.tryUnset(AuthSetting.EXTERNAL_CLIENT_SECRET.environmentVariable());
            return fromEnvironment;
        }
        // No prompt here: without the secret there is no grant to perform.
        throw new IllegalStateException(
                "--external-client-secret is required with --external-issuer: a client-credentials grant is the "
                        + "presentation of that registration's secret, so there is no grant to perform without it. Set "
                        + AuthSetting.EXTERNAL_CLIENT_SECRET.environmentVariable() + " in the environment (recommended "
                        + "for CI: an inline value is visible in the process listing), or pass --external-client-secret "
                        + "with no value to be prompted for it.");
    }

    /** Seals the external client secret under the external client-credentials link's key. */
    private static void storeExternalClientSecret(Properties props, String secret) {
        storeCiphertexts(props, TokenSourceChain.Link.EXTERNAL_CLIENT_CREDENTIALS,
                Map.of("externalClientSecretEnc", secret));
    }

    /**
     * Seals the value for every key the declared link stores under one freshly
     * derived key, and writes them together with the uuid and salt the key was
     * derived from. Fails, writing nothing, when any declared key has no value.
     */
    static void storeCiphertexts(Properties props, TokenSourceChain.Link declared,
                                 Map<String, String> secretsByKey) {
        List<String> declaredKeys = CliConfigFile.ciphertextKeysOf(declared);
        // Every declared key is checked before props is touched, so a missing value throws with
        // the configuration unchanged.
        for (String key : declaredKeys) {
            String plaintext = secretsByKey.get(key);
            if (plaintext == null || plaintext.isBlank()) {
                throw new IllegalStateException(key + " is one of this credential's stored secrets "
                        + "and this writer has no value for it. Every reader of the store iterates "
                        + "that list, so writing fewer keys than it declares leaves a configuration "
                        + "that looks complete and authenticates nowhere.");
            }
        }
        // Fresh identity and salt from which the key is derived.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String salt = genSalt();
        // The key is derived from the uuid and salt that are written next to the ciphertexts, so a
        // reader can derive it again; replacing either without re-sealing every declared key
        // leaves values that no longer decrypt.
        byte[] kek = CryptoUtil.deriveKey(uuid, salt);
        // The finally block zeroizes the key even when encryption or clearing throws.
        try {
            // Clear credentials of superseded sources before writing the new ones.
            InitDeclaration.clearSuperseded(props, declared);
            props.setProperty("client.uuid", uuid);
            props.setProperty("client.salt", salt);
            for (String key : declaredKeys) {
                props.setProperty(key, CryptoUtil.encryptValue(secretsByKey.get(key), kek));
            }
            // Drop any cleartext copy of the secret now that it is sealed.
            CliConfigFile.removeCleartextSecret(props, declared);
        } finally {
            Zeroization.zeroize(kek);
        }
    }

    /**
     * Reads a line of input, returning empty string in silent mode.
     */
    private static String readLine(boolean silent) {
        // The empty string counts as blank for every caller, so it behaves like an unanswered
        // prompt.
        if (silent) return "";
        if (System.console() == null) {
            throw new IllegalStateException(MSG.getString("noConsoleAvailable"));
        }
        return System.console().readLine();
    }

    /**
     * Reads a password, returning empty string in silent mode; fails if no console is available.
     */
    private static String readPwd(boolean silent) {
        if (silent) return "";
        if (System.console() == null) {
            throw new IllegalStateException(MSG.getString("noConsoleAvailable"));
        }
        char[] pass = System.console().readPassword();
        // A null from readPassword, for example at end of input, becomes "". If the link declares
        // the secret key, storeCiphertexts rejects it.
        return pass == null ? "" : new String(pass);
    }

    /**
     * Generates a random salt for key derivation, hex-encoded.
     */
    private static String genSalt() {
        byte[] salt = CryptoUtil.generateSalt();
        StringBuilder sb = new StringBuilder(salt.length * 2);
        // Each byte becomes exactly two lowercase hex digits, with negative bytes taken as
        // unsigned, so n salt bytes give 2n characters. For example, the byte -1 becomes "ff".
        for (byte b : salt) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * The server already bound by the configuration, or {@code null} when none
     * is configured.
     */
    private static String configuredHost(Properties props) {
        String host = props.getProperty("openapi.host");
        return host == null || host.isBlank() ? null : host.trim();
    }

    /**
     * Writes the configured properties to the configuration file, applying the
     * new-file defaults when this `init` creates the file.
     */
    private static void store(Properties cliProps, String configPath) {
        File outFile = new File(CliIo.resolveConfigPath(configPath));
        // Defaults are applied only when this run creates the file. An existing file keeps its own
        // settings apart from those set above.
        if (!outFile.exists()) {
            CliConfigFile.applyNewFileDefaults(cliProps);
        }
        CliConfigFile.write(outFile, cliProps);
        USER_LOG.info("Configuration saved to: " + outFile.getAbsolutePath());
    }
}
