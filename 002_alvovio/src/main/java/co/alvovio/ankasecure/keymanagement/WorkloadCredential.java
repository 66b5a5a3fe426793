package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.exception.KeyManagementSdkException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * How a tenant workload authenticates: either a {@code private_key_jwt} assertion signed here with the workload's
 * private key, or an external assertion relayed from a token source.
 */
public final class WorkloadCredential {

    /** How the assertion is produced. */
    enum Kind { PRIVATE_KEY_JWT, FEDERATED }

    /** How long a token command is given to finish before it is killed. */
    static final Duration COMMAND_TIMEOUT = Duration.ofSeconds(30);

    /** Upper bound on a relayed external assertion, so a source cannot hand back something unbounded. */
    static final int MAX_EXTERNAL_ASSERTION_BYTES = 65_536;

    private final UUID workloadId;
    private final Kind kind;
    /** Where the private JWK sits; null when the key is held in memory. */
    private final Path privateKeyFile;
    /** The key the assertions are signed with; null when read from {@link #privateKeyFile}. */
    private final PrivateKey privateKey;
    /**
     * Produces the external assertion that is relayed; null for the private-key-JWT kind. A function rather than a
     * fixed value, so that the file and command variants produce the current token on every call.
     */
    private final Supplier<String> externalAssertion;

    /**
     * Each factory sets exactly one source. PRIVATE_KEY_JWT has either the file or the in-memory
     * key, and FEDERATED has only the supplier.
     */
    private WorkloadCredential(UUID workloadId, Kind kind, Path privateKeyFile, PrivateKey privateKey,
            Supplier<String> externalAssertion) {
        this.workloadId = Objects.requireNonNull(workloadId, "workloadId");
        // kind is not null-checked because only the factories call this constructor, and they
        // always pass a constant.
        this.kind = kind;
        this.privateKeyFile = privateKeyFile;
        this.privateKey = privateKey;
        this.externalAssertion = externalAssertion;
    }

    /** A {@code private_key_jwt} credential backed by the workload's private JWK file. */
    public static WorkloadCredential privateKeyJwt(UUID workloadId, Path privateJwkFile) {
        // Only the path is checked here. The file itself is read when an assertion key is
        // requested.
        return new WorkloadCredential(workloadId, Kind.PRIVATE_KEY_JWT,
                Objects.requireNonNull(privateJwkFile, "privateJwkFile"), null, null);
    }

    /** A {@code private_key_jwt} credential backed by an in-memory private key. */
    public static WorkloadCredential privateKeyJwt(UUID workloadId, PrivateKey privateKey) {
        return new WorkloadCredential(workloadId, Kind.PRIVATE_KEY_JWT, null,
                Objects.requireNonNull(privateKey, "privateKey"), null);
    }

    /**
     * A federated workload credential relaying an external token. The supplier must be non-null; a credential lacking
     * one is refused when it is built.
     */
    public static WorkloadCredential federated(UUID workloadId, Supplier<String> externalToken) {
        // The supplier is not called here. Its first call happens when an assertion is needed.
        return new WorkloadCredential(workloadId, Kind.FEDERATED, null, null,
                Objects.requireNonNull(externalToken, "externalToken"));
    }

    /**
     * A federated workload credential that reads its external token from {@code tokenFile} on every use, so that a
     * token replaced under a running workload is picked up. A file that cannot be read, or is larger than
     * {@link #MAX_EXTERNAL_ASSERTION_BYTES}, surfaces as a {@link KeyManagementSdkException} naming the file.
     */
    public static WorkloadCredential federatedTokenFile(UUID workloadId, Path tokenFile) {
        // The file is not checked for existence now. A missing file fails on first use, naming the
        // path.
        Objects.requireNonNull(tokenFile, "tokenFile");
        return new WorkloadCredential(workloadId, Kind.FEDERATED, null, null,
                () -> readTokenFile(tokenFile));
    }

    /**
     * A federated workload credential that runs {@code command} on every use; its standard output is the external
     * token. A non-zero exit fails the call. The command is run as an argument vector, never through a shell.
     *
     * <p>If the command does not finish within {@link #COMMAND_TIMEOUT} it is killed, together with anything it
     * launched, and the call fails. Its output is capped at {@link #MAX_EXTERNAL_ASSERTION_BYTES}.
     */
    public static WorkloadCredential federatedTokenCommand(UUID workloadId, List<String> command) {
        return federatedTokenCommand(workloadId, command, COMMAND_TIMEOUT);
    }

    /** As {@link #federatedTokenCommand(UUID, List)}, with the given timeout. */
    static WorkloadCredential federatedTokenCommand(UUID workloadId, List<String> command, Duration timeout) {
        Objects.requireNonNull(timeout, "timeout");
        // The copy is an immutable snapshot, so later edits to the caller's list have no effect. A
        // null element throws NullPointerException here.
        var program = List.copyOf(Objects.requireNonNull(command, "command"));
        // An empty vector would give ProcessBuilder no program to start.
        if (program.isEmpty()) {
            throw new IllegalArgumentException("command must name a program");
        }
        return new WorkloadCredential(workloadId, Kind.FEDERATED, null, null,
                () -> runTokenCommand(program, timeout));
    }

    /** The workload identity. */
    public UUID workloadId() {
        return workloadId;
    }

    /**
     * The workload identity and the authentication kind. Neither is a secret, so neither is redacted. The private key
     * and the relayed external assertion are not in here at all.
     */
    @Override
    public String toString() {
        return "WorkloadCredential[workloadId=" + workloadId + ", kind=" + kind + "]";
    }

    Kind kind() {
        return kind;
    }

    /** Loads (or, for an in-memory key, returns) the key the assertions are signed with. */
    PrivateJwkFile.AssertionKey assertionKey(boolean warnOnWindowsAcl) {
        // An in-memory key takes precedence. Otherwise the file is read on every call, and the
        // Windows ACL flag matters only on that path.
        return privateKey != null
                ? PrivateJwkFile.fromPrivateKey(privateKey)
                : PrivateJwkFile.read(privateKeyFile, warnOnWindowsAcl);
    }

    /** The current external assertion to relay, trimmed. Present only for the federated kinds. */
    String externalAssertion() {
        // This is meant for federated credentials only. For the private-key kind the supplier
        // field is null.
        String value;
        try {
            value = externalAssertion.get();
        } catch (KeyManagementSdkException e) {
            // Already the SDK's own failure; forwarded as it is.
            throw e;
        } catch (RuntimeException e) {
            // Only the exception's class is reported; its message and cause are not carried along.
            throw new KeyManagementSdkException("The external token source failed (" + e.getClass().getSimpleName() + ")", null);
        }
        if (value == null || value.isBlank()) {
            throw new KeyManagementSdkException("The external token source returned no token", null);
        }
        // Trimming drops, for example, the trailing newline of a token file, so "abc\n" is relayed
        // as "abc".
        return value.trim();
    }

    private static String readTokenFile(Path tokenFile) {
        try {
            // The size is checked before reading. A missing file makes Files.size throw
            // IOException, which is reported below with the path.
            if (Files.size(tokenFile) > MAX_EXTERNAL_ASSERTION_BYTES) {
                throw new KeyManagementSdkException(
                        "The external token file is larger than " + MAX_EXTERNAL_ASSERTION_BYTES + " bytes: " + tokenFile,
                        null);
            }
            // Bytes that are not valid UTF-8 make readString throw an IOException, reported as
            // "cannot be read".
            return Files.readString(tokenFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KeyManagementSdkException("The external token file cannot be read: " + tokenFile, e);
        }
    }

    private static String runTokenCommand(List<String> command, Duration timeout) {
        // The wait for the exit draws on what is left of one deadline taken before the start.
        var deadline = System.nanoTime() + timeout.toNanos();
        java.lang.Process process;
        try {
            // stderr is discarded rather than read.
            process = new ProcessBuilder(command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    // stdin is the null device, so a command that asks for input gets end-of-file instead of hanging.
                    .redirectInput(ProcessBuilder.Redirect.from(nullDevice()))
                    .start();
        } catch (IOException e) {
            throw new KeyManagementSdkException("The token command could not be started", e);
        }
        // The output is read on its own thread, so that a command keeping the pipe open cannot block past the timeout.
        FutureTask<byte[]> output = new FutureTask<>(() -> readBounded(process.getInputStream()));
        // A daemon thread, so a reader stuck on an open pipe cannot keep the JVM alive.
        var reader = new Thread(output, "ankasecure-token-command-output");
        reader.setDaemon(true);
        reader.start();
        try {
            // This waits until stdout reaches end-of-file, up to the full timeout. The exit wait
            // then gets only what remains: with 30 s, output done at 12 s leaves about 18 s. A
            // spent deadline gives 0, which checks once without waiting.
            var printed = output.get(timeout.toNanos(), TimeUnit.NANOSECONDS);
            if (!process.waitFor(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)) {
                throw timedOut(timeout);
            }
            // With a non-zero exit, anything printed is discarded.
            if (process.exitValue() != 0) {
                throw new KeyManagementSdkException("The token command exited with status " + process.exitValue(), null);
            }
            // Bytes that are not valid UTF-8 are replaced with U+FFFD rather than refused.
            return new String(printed, StandardCharsets.UTF_8);
        } catch (TimeoutException e) {
            throw timedOut(timeout);
        } catch (ExecutionException e) {
            // The oversize refusal from readBounded arrives wrapped by the task and is unwrapped
            // so its own message reaches the caller.
            if (e.getCause() instanceof KeyManagementSdkException refused) {
                throw refused;
            }
            throw new KeyManagementSdkException("The token command's output could not be read", e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the wait cleared.
            Thread.currentThread().interrupt();
            throw new KeyManagementSdkException("Interrupted while waiting for the token command", e);
        } finally {
            // Children are killed too: a forked child inherits the output pipe and would keep it open.
            if (process.isAlive()) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
            // Interrupts the reader if it is still blocked. This has no effect once the read has
            // finished.
            output.cancel(true);
        }
    }

    private static KeyManagementSdkException timedOut(Duration timeout) {
        // toSeconds truncates, so a 1500 ms timeout is reported as "1 seconds".
        return new KeyManagementSdkException(
                "The token command did not finish within " + timeout.toSeconds() + " seconds", null);
    }

    private static byte[] readBounded(InputStream in) throws IOException {
        var out = new ByteArrayOutputStream();
        var buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // Oversized output is refused, not truncated.
            if (out.size() + read > MAX_EXTERNAL_ASSERTION_BYTES) {
                throw new KeyManagementSdkException(
                        "The token command printed more than " + MAX_EXTERNAL_ASSERTION_BYTES + " bytes", null);
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * An os.name that starts with "windows" selects NUL. Any other value, including a missing
     * property, selects /dev/null.
     */
    private static File nullDevice() {
        // The platform is chosen by os.name.
        return new File(
                System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
                        ? "NUL" : "/dev/null");
    }
}
