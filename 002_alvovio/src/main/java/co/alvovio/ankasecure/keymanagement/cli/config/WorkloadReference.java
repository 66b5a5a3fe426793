package co.alvovio.ankasecure.keymanagement.cli.config;

import co.alvovio.ankasecure.keymanagement.WorkloadCredential;
import co.alvovio.ankasecure.keymanagement.cli.exception.CliException;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;

/**
 * Where the administrative workload's proof of identity is found: a private key file, a token
 * file or a token command. Only this locator is stored; the credential is read from it at every use.
 */
public final class WorkloadReference {

    static final String AUTH_MODE = "auth.mode";
    static final String WORKLOAD_ID = "workload.id";
    static final String PRIVATE_KEY_FILE = "workload.private-key-file";
    static final String TOKEN_FILE = "workload.token-file";
    static final String TOKEN_COMMAND = "workload.token-command";

    /** The environment variable that must be {@code 1} before a token command is run. */
    static final String ALLOW_TOKEN_COMMAND = "ANKASECURE_ALLOW_EXTERNAL_TOKEN_COMMAND";

    private final UUID workloadId;
    private final String locatorKey;
    private final String locator;

    private WorkloadReference(UUID workloadId, String locatorKey, String locator) {
        this.workloadId = workloadId;
        this.locatorKey = locatorKey;
        this.locator = locator;
    }

    /** Files are kept as absolute paths, so later runs find them from any directory. */
    public static WorkloadReference privateKeyFile(UUID workloadId, Path file) {
        return new WorkloadReference(workloadId, PRIVATE_KEY_FILE, file.toAbsolutePath().normalize().toString());
    }

    public static WorkloadReference tokenFile(UUID workloadId, Path file) {
        return new WorkloadReference(workloadId, TOKEN_FILE, file.toAbsolutePath().normalize().toString());
    }

    public static WorkloadReference tokenCommand(UUID workloadId, String command) {
        return new WorkloadReference(workloadId, TOKEN_COMMAND, command);
    }

    /** The reference stored in {@code props}; {@code configPath} names the file in diagnoses. */
    public static WorkloadReference load(Properties props, Path configPath) {
        UUID id;
        try {
            id = UUID.fromString(String.valueOf(props.getProperty(WORKLOAD_ID)));
        } catch (IllegalArgumentException e) {
            throw badConfig(configPath, "names no valid " + WORKLOAD_ID);
        }
        WorkloadReference found = null;
        for (String key : List.of(PRIVATE_KEY_FILE, TOKEN_FILE, TOKEN_COMMAND)) {
            String value = props.getProperty(key);
            if (value != null && !value.isBlank()) {
                if (found != null) {
                    throw badConfig(configPath, "names more than one workload credential");
                }
                found = new WorkloadReference(id, key, value.trim());
            }
        }
        if (found == null) {
            throw badConfig(configPath, "names no workload credential");
        }
        return found;
    }

    /** Writes the reference: the auth mode, the workload id and the one locator. */
    public void store(Properties props) {
        props.setProperty(AUTH_MODE, "WORKLOAD");
        props.setProperty(WORKLOAD_ID, workloadId.toString());
        props.setProperty(locatorKey, locator);
    }

    public UUID workloadId() {
        return workloadId;
    }

    /**
     * The credential the locator resolves to. A token command is split on whitespace into an
     * argument vector (no shell) and is accepted only when {@code env} has
     * {@value #ALLOW_TOKEN_COMMAND}=1.
     */
    public WorkloadCredential toCredential(Function<String, String> env) {
        try {
            return switch (locatorKey) {
                case PRIVATE_KEY_FILE -> WorkloadCredential.privateKeyJwt(workloadId, Path.of(locator));
                case TOKEN_FILE -> WorkloadCredential.federatedTokenFile(workloadId, Path.of(locator));
                default -> {
                    if (!"1".equals(env.apply(ALLOW_TOKEN_COMMAND))) {
                        throw new CliException("E_TOKEN_COMMAND_NOT_ALLOWED",
                                "E_TOKEN_COMMAND_NOT_ALLOWED: A token command runs only when the environment "
                                        + "variable " + ALLOW_TOKEN_COMMAND + "=1 is set.", 1);
                    }
                    yield WorkloadCredential.federatedTokenCommand(workloadId, List.of(locator.trim().split("\\s+")));
                }
            };
        } catch (InvalidPathException e) {
            throw new CliException("E_BAD_CONFIG", "E_BAD_CONFIG: The workload credential's file name is not a "
                    + "valid path.", 1);
        }
    }

    private static CliException badConfig(Path configPath, String problem) {
        return new CliException("E_BAD_CONFIG", "E_BAD_CONFIG: The configuration at " + configPath + " " + problem
                + ". Run 'ankasecure-km init --force ...' to reinitialize.", 1);
    }
}
