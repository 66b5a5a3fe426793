package co.alvovio.ankasecure.keymanagement.cli.base;

import co.alvovio.ankasecure.keymanagement.AnkaSecureKeyManagementSdk;
import co.alvovio.ankasecure.keymanagement.AuthenticatedKeyManagementSdk;
import co.alvovio.ankasecure.keymanagement.cli.config.ConfigManager;
import co.alvovio.ankasecure.keymanagement.cli.config.WorkloadReference;
import co.alvovio.ankasecure.keymanagement.cli.exception.CliException;
import co.alvovio.ankasecure.keymanagement.cli.output.OutputFormatter;
import co.alvovio.ankasecure.keymanagement.exception.KeyManagementSdkException;
import co.alvovio.ankasecure.keymanagement.exception.QuorumApprovalPendingException;
import co.alvovio.ankasecure.keymanagement.exception.TenantBindingRequiredException;
import co.alvovio.ankasecure.keymanagement.model.QuorumRequestReceipt;
import co.alvovio.ankasecure.keymanagement.security.TerminalSafe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import picocli.CommandLine;

/**
 * Base of every {@code ankasecure-km} command. Resolves the persisted configuration,
 * authenticates from the stored workload reference (a fresh session per invocation),
 * routes the outcome through {@link OutputFormatter}, and maps failures to a stable exit
 * code and a one-line diagnosis on the error stream.
 *
 * <p>A clean privileged mutation on a tenant that keeps quorum assurance held for
 * approvers is not a failure: it exits 0 and prints a report with
 * {@code status: PENDING_APPROVAL} and the held request's identifier, never the empty
 * result of the change that had not yet happened.</p>
 */
public abstract class KmCommand implements Callable<Integer> {

    /** The warning printed to stderr each run when certificate verification is disabled. */
    public static final String TLS_WARNING =
            "[WARN] TLS verification disabled — DO NOT use in production";

    /** {@code --format} selects how the JSON document is rendered, never what it holds. */
    @CommandLine.Option(names = "--format", paramLabel = "<format>",
            converter = OutputFormatter.ModeConverter.class,
            completionCandidates = OutputFormatter.ModeCandidates.class,
            description = "Output format: ${COMPLETION-CANDIDATES} (default: ${DEFAULT-VALUE}).")
    protected OutputFormatter.Mode format = OutputFormatter.Mode.JSON;

    @CommandLine.Spec
    protected CommandLine.Model.CommandSpec spec;

    // Generated per run and supplied to the SDK as the correlation id so an operator can
    // join a local failure with the audit trail.
    private final String requestId = UUID.randomUUID().toString();

    /** Indirected so unit tests can inject environment variables deterministically. */
    Function<String, String> environment = System::getenv;

    /** Indirected so unit tests can feed standard input deterministically. */
    protected InputStream stdin = System.in;

    /**
     * The catch order is load-bearing. QuorumApprovalPendingException is a
     * KeyManagementSdkException, so its catch must stay ahead of the general SDK catch. If it
     * moved below, a held request would be reported as a failure instead of exiting 0.
     */
    @Override
    public final Integer call() {
        try {
            ConfigManager cfg = configManager();
            // The warning is printed only when a configuration exists, so a run with no
            // configuration never prints it.
            if (cfg.exists() && cfg.isInsecure()) {
                err().println(TLS_WARNING);
            }
            return execute();
        } catch (CliException ce) {
            err().println(ce.getMessage());
            return ce.exitCode();
        } catch (QuorumApprovalPendingException pending) {
            printPending(pending.getReceipt());
            return 0;
        } catch (KeyManagementSdkException se) {
            CliException mapped = mapSdkException(se);
            err().println(mapped.getMessage());
            return mapped.exitCode();
        } catch (Exception ex) {
            // Only the class names reach the terminal, never the exception's message. The exit
            // code is 3, the same as a server failure.
            err().println(unexpectedFailure("Unexpected error", ex));
            return 3;
        }
    }

    /** Runs the command. Failures are thrown and routed by {@link #call()}. */
    protected abstract Integer execute();

    /** Visible for tests: the configuration store this command reads. */
    protected ConfigManager configManager() {
        return new ConfigManager(ConfigManager.resolveConfigPath());
    }

    protected PrintWriter out() {
        // spec is null when the command is built outside picocli. Each call then wraps the process
        // stream in a new auto-flushing writer.
        return spec != null ? spec.commandLine().getOut() : new PrintWriter(System.out, true);
    }

    protected PrintWriter err() {
        return spec != null ? spec.commandLine().getErr() : new PrintWriter(System.err, true);
    }

    /**
     * Maps the CLI's persisted connection to the SDK's {@link Properties} contract:
     * {@code kmsdk.scheme}, {@code kmsdk.host}, an optional {@code kmsdk.port}, and
     * {@code kmsdk.tls.insecure}.
     *
     * @throws CliException {@code E_BAD_URL} when the configured URL carries no scheme or
     *         no host
     */
    public static Properties toSdkProperties(String baseUrl, boolean insecure) {
        // A configuration without api.url arrives here as null, because stripTrailingSlash passes
        // null through.
        if (baseUrl == null) {
            throw badConfiguredUrl();
        }
        final URI uri;
        try {
            uri = URI.create(baseUrl);
        } catch (IllegalArgumentException e) {
            throw badConfiguredUrl();
        }
        // URI.create accepts relative and opaque forms. "kms.local" has no scheme, and
        // "kms.local:8443" parses with scheme "kms.local" and no host. Both are rejected here.
        if (uri.getScheme() == null || uri.getHost() == null) {
            // The address may embed a secret: never echo it back.
            throw badConfiguredUrl();
        }
        Properties props = new Properties();
        props.setProperty("kmsdk.scheme", uri.getScheme());
        props.setProperty("kmsdk.host", uri.getHost());
        // getPort() is -1 when the URL names no port, and then kmsdk.port is left unset.
        if (uri.getPort() >= 0) {
            props.setProperty("kmsdk.port",
                    Integer.toString(uri.getPort()));
        }
        props.setProperty("kmsdk.tls.insecure",
                Boolean.toString(insecure));
        return props;
    }

    private static CliException badConfiguredUrl() {
        // The value is not repeated: it may be a credentialed address. A secret typed in
        // the wrong option would be printed to the terminal, log or CI capture.
        return new CliException("E_BAD_URL",
                "E_BAD_URL: The address to dial has no scheme or no host; the value given "
                        + "is not repeated, since a secret typed into the wrong option would be "
                        + "printed. Run 'ankasecure-km init' with a full address "
                        + "(https://<host>[:<port>]).", 1);
    }

    // ---- authentication --------------------------------------------------------

    /**
     * Authenticates from the stored workload reference: loads the reference and
     * authenticates the workload credential it resolves to.
     */
    private AuthenticatedKeyManagementSdk authenticate(ConfigManager cfg) {
        Properties props = cfg.loadOrThrow();
        String mode = props.getProperty("auth.mode");
        // A missing auth.mode is null, which fails this test the same way as an unknown mode does.
        if (!"WORKLOAD".equalsIgnoreCase(mode)) {
            throw new CliException("E_AUTH_MODE_UNKNOWN",
                    "E_AUTH_MODE_UNKNOWN: The configuration at " + cfg.path()
                            + " does not name an administrative workload (auth.mode "
                            + "WORKLOAD"
                            + "). Run 'ankasecure-km init --force --url <origin> "
                            + "--workload-id <uuid> --private-key-file <path>' to reinitialize.",
                    1);
        }
        WorkloadReference reference = WorkloadReference.load(props, cfg.path());
        String url = stripTrailingSlash(props.getProperty("api.url"));
        // Only the text "true", in any case, disables verification. A missing value or any other
        // value keeps verification on.
        boolean insecure = "true".equalsIgnoreCase(props.getProperty("insecure.skip.tls.verify"));
        // Both the first session and the 401 retry carry the same correlation id, so the audit
        // trail joins them into one run.
        return new AnkaSecureKeyManagementSdk(toSdkProperties(url, insecure))
                .withCorrelationIdSupplier(() -> requestId)
                .authenticateWorkload(reference.toCredential(environment));
    }

    /**
     * Runs {@code op} against an authenticated session, reused for the whole operation
     * and closed afterwards. On HTTP 401, the first session is closed, the workload is
     * re-authenticated once and {@code op} is retried against the new session. Quorum
     * interception is not treated as a 401 replay case.
     */
    protected <T> T sdk(Function<AuthenticatedKeyManagementSdk, T> op) {
        // This configuration is read again by each authenticate call, so the retry reloads the
        // properties from disk.
        ConfigManager cfg = configManager();
        boolean reauthenticate = false;
        T result = null;
        // The first session is closed when this block ends, before any retry opens a second one.
        // That is why the retry is signalled by a flag rather than done inside the block.
        try (AuthenticatedKeyManagementSdk session = authenticate(cfg)) {
            try {
                // op may run twice: a 401 anywhere inside it reruns all of it from the start on a
                // new session. It must tolerate being rerun.
                result = op.apply(session);
            } catch (KeyManagementSdkException e) {
                // A pending quorum request is rethrown even if it carries a 401, so it is never
                // replayed.
                if (e.getHttpStatus() != 401 || e instanceof QuorumApprovalPendingException) {
                    throw e;
                }
                // One token covers one command, and an operation that outlives it
                // re-authenticates once.
                reauthenticate = true;
            }
        }
        if (!reauthenticate) {
            return result;
        }
        // There is only one retry. A second 401 propagates to call() and becomes E_AUTH_FAILED
        // with exit code 2.
        try (AuthenticatedKeyManagementSdk retry = authenticate(cfg)) {
            return op.apply(retry);
        }
    }

    /** Runs a void SDK operation against the shared authenticated session (see {@link #sdk}). */
    protected void sdkRun(Consumer<AuthenticatedKeyManagementSdk> op) {
        sdk(s -> {
            op.accept(s);
            return null;
        });
    }

    /**
     * Renders a JSON document in the selected format — the one stdout write of the
     * command. A {@link QuorumRequestReceipt} is a different outcome (pending
     * approval), reported by {@link #printPending} instead of being rendered as the
     * document of a change the request has not yet made.
     */
    protected Integer print(Object result) {
        if (result instanceof QuorumRequestReceipt receipt) {
            printPending(receipt);
            return 0;
        }
        out().println(new OutputFormatter().format(result, format));
        out().flush();
        return 0;
    }

    protected void printPending(QuorumRequestReceipt receipt) {
        boolean json = format == OutputFormatter.Mode.JSON;

        // Under --format json the report document goes to stdout and the human sentence
        // to stderr, so a script never has to guess which line is the JSON.
        if (json) {
            out().println(new OutputFormatter().format(pendingReport(receipt), OutputFormatter.Mode.JSON));
            out().flush();
        }

        // Under any format other than JSON, no report document is written at all. Both lines below
        // go to stdout.
        PrintWriter human = json ? err() : out();
        human.println("Pending approval: " + TerminalSafe.text(receipt.operation())
                + (receipt.target() != null ? " on " + TerminalSafe.text(receipt.target()) : "")
                + " waits for quorum request " + TerminalSafe.text(receipt.requestId())
                + " (" + receipt.approvals() + " of " + receipt.requiredApprovals()
                + " approvals" + (receipt.expiresAt() != null ? ", expires " + receipt.expiresAt() : "")
                + ").");
        human.println("Approvers decide it in the Admin Console. Follow it with:"
                + " ankasecure-km quorum-requests get --id "
                + TerminalSafe.text(receipt.requestId()));
        human.flush();
    }

    /** The structured report of a held change, public so the contract has one owner. */
    public static Map<String, Object> pendingReport(QuorumRequestReceipt receipt) {
        // Insertion order fixes the member order of the report. target and expiresAt are stored as
        // null when the receipt has none.
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("status", "PENDING_APPROVAL");
        report.put("quorumRequestId", receipt.requestId());
        report.put("operation", receipt.operation());
        report.put("target", receipt.target());
        report.put("requiredApprovals", receipt.requiredApprovals());
        report.put("approvals", receipt.approvals());
        report.put("expiresAt", receipt.expiresAt() == null ? null : receipt.expiresAt().toString());
        return report;
    }

    /**
     * Builds the request body of a command that accepts several payload models on the
     * same command path, assembling the selected model from the document read from
     * {@code --body-file} ('-' for standard input) with every non-null {@code members}
     * value merged in, so the command's own flags and the document compose. A member
     * the payload model does not declare is rejected here.
     */
    protected <T> T body(String bodyFile, Class<T> model, Map<String, ?> members) {
        // With no --body-file the body starts empty, so the command's flags alone form the
        // request.
        JsonObject json = bodyFile == null ? new JsonObject() : readObject(bodyFile, model.getSimpleName());
        if (members != null) {
            for (Map.Entry<String, ?> member : members.entrySet()) {
                // Null values are skipped, so an unset flag never overrides the document. A set
                // flag replaces a document member of the same name.
                if (member.getValue() != null) {
                    json.add(member.getKey(), OutputFormatter.toTree(member.getValue()));
                }
            }
        }
        // A document member the model does not declare is an error of the input. The
        // same guard applies to the members merged from the command's own flags above.
        Set<String> declared = declaredMembers(model);
        // The check runs after the merge, so it covers both the document's members and the flags'
        // members.
        for (String name : json.keySet()) {
            if (!declared.contains(name)) {
                throw badBody(model.getSimpleName(), "`" + name + "`");
            }
        }
        try {
            // The model's static fromJson(String) does the type validation. An exception it throws
            // arrives wrapped in InvocationTargetException.
            return model.cast(model.getMethod("fromJson", String.class).invoke(null, json.toString()));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Only a backticked member name from the cause's message can reach the diagnosis.
            // badBody never prints the message itself.
            throw badBody(model.getSimpleName(), cause != null ? cause.getMessage() : null);
        } catch (ReflectiveOperationException e) {
            // A class without fromJson is a defect of the command, not of the input. It ends in
            // call() as an unexpected error with exit code 3.
            throw new IllegalStateException(model.getName() + " is not a generated request model", e);
        }
    }

    protected <T> T body(String bodyFile, Class<T> model) {
        return body(bodyFile, model, null);
    }

    /** The member names a generated model declares, from its {@code openapiFields} constant. */
    private static Set<String> declaredMembers(Class<?> model) {
        try {
            // The unchecked cast assumes openapiFields is a static Set<String>.
            return (Set<String>) model.getField("openapiFields").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(model.getName() + " is not a generated request model", e);
        }
    }

    /** Reads a document in full and returns it once validated as JSON. */
    protected String document(String file, String option) {
        String text = readText(file, option);
        try {
            // Any JSON value passes this check, including an array or a scalar. The text is
            // returned exactly as read, not re-serialised.
            JsonParser.parseString(text);
        } catch (JsonParseException e) {
            throw new CliException("E_BAD_BODY", "E_BAD_BODY: The document given with "
                    + option + " is not valid JSON.", 1);
        }
        return text;
    }

    /** Reads {@code --body-file} ('-' for standard input) as a JSON object, bounded in size. */
    private JsonObject readObject(String bodyFile, String model) {
        String text = readText(bodyFile, "--body-file");
        JsonElement element;
        try {
            element = JsonParser.parseString(text);
        } catch (JsonParseException e) {
            throw badBody(model, null);
        }
        // Unlike document(), a body must be a JSON object, since members are merged into it.
        if (!element.isJsonObject()) {
            throw new CliException("E_BAD_BODY",
                    "E_BAD_BODY: The request body must be a JSON object (" + model + ").", 1);
        }
        return element.getAsJsonObject();
    }

    /** Reads {@code file} in full, bounded at {@link #MAX_BODY_BYTES} ('-' for standard input). */
    private String readText(String file, String option) {
        try {
            byte[] bytes;
            // "-" always means standard input. A file literally named "-" has to be given as
            // "./-".
            if ("-".equals(file)) {
                // Reading one byte past the limit is enough to detect an oversized stream without
                // reading all of it. With the 4 MiB limit, 4,194,305 bytes read means too large.
                bytes = stdin.readNBytes(MAX_BODY_BYTES + 1);
            } else {
                Path path = Path.of(file);
                // An oversized file is refused before it is loaded into memory.
                if (Files.size(path) > MAX_BODY_BYTES) {
                    throw tooLarge(option);
                }
                bytes = Files.readAllBytes(path);
            }
            // This check still applies to files, because a file can grow between size() and
            // readAllBytes().
            if (bytes.length > MAX_BODY_BYTES) {
                throw tooLarge(option);
            }
            // Malformed UTF-8 becomes replacement characters here rather than raising an error.
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException | InvalidPathException e) {
            // Only the exception's class name is printed, not its message, which can carry the
            // path.
            throw new CliException("E_BODY_READ", "E_BODY_READ: The file given with "
                    + option + " cannot be read (" + e.getClass().getSimpleName() + ").",
                    4, e);
        }
    }

    /** Upper bound, in bytes, on a document read from a file or standard input. */
    static final int MAX_BODY_BYTES = 4 * 1024 * 1024;

    /** A member name written in backticks, as `name`. */
    private static final Pattern MEMBER = Pattern.compile("`([A-Za-z0-9_]+)`");

    private static CliException tooLarge(String option) {
        return new CliException("E_BODY_TOO_LARGE",
                "E_BODY_TOO_LARGE: The document given with " + option + " is larger than "
                        + MAX_BODY_BYTES + " bytes.", 1);
    }

    private static CliException badBody(String model, String message) {
        // Only a member named as `name` in the message is repeated, never the message.
        String member = null;
        if (message != null) {
            Matcher m = MEMBER.matcher(message);
            // Only the first backticked name is used, and it must consist of letters, digits or
            // underscores.
            if (m.find()) {
                member = m.group(1);
            }
        }
        return new CliException("E_BAD_BODY",
                "E_BAD_BODY: The request body is not a valid " + model
                        + (member != null ? " (member `" + member + "`)" : "")
                        + ". Check the member names and types against the API reference.", 1);
    }

    // ---- error mapping ---------------------------------------------------------

    /**
     * Maps an SDK failure onto the documented exit codes (1 user, 2 auth,
     * 3 server, 4 transport) with a stable category and an actionable one-line diagnosis.
     */
    public static CliException mapSdkException(KeyManagementSdkException e) {
        // The tenant-binding check comes first, ahead of the status and network checks. This gives
        // it its own exit code 1 whatever status it carries.
        if (e instanceof TenantBindingRequiredException) {
            return new CliException("E_PLATFORM_SESSION_NO_TENANT",
                    "E_PLATFORM_SESSION_NO_TENANT: The workload's session is a platform (ROOT) "
                            + "session, which is bound to no tenant and cannot run a tenant-scoped "
                            + "command. Initialize with an administrative workload of the tenant.",
                    1, e);
        }
        Throwable root = unwrapCause(e);
        // The root cause is checked before the status, so a failure to connect is reported as
        // transport (exit code 4) even when it was wrapped.
        if (root instanceof UnknownHostException || root instanceof ConnectException) {
            return new CliException("E_NETWORK",
                    "E_NETWORK: Cannot reach the AnkaSecure API (" + root.getClass().getSimpleName()
                            + "). Verify the configured URL, then retry.",
                    4, e);
        }
        int status = e.getHttpStatus();
        // The API's diagnosis and its grant list travel beside the status: an empty
        // chain on a 401 or 403 leaves the operator a status code to search.
        String diagnosis = diagnosis(e);
        // Any OAuth error that comes with an HTTP status counts as an authentication failure,
        // whatever the status code.
        if (status == 401 || (status > 0 && e.getOAuthError() != null)) {
            return new CliException("E_AUTH_FAILED", diagnosis, 2, e);
        }
        if (status == 403) {
            return new CliException("E_AUTHZ_FORBIDDEN", diagnosis, 2, e);
        }
        // For example, a 409 becomes E_KM_409 with exit code 3. A status of 0 or less means no
        // HTTP status was set, and gives plain E_KM.
        if (status > 0) {
            return new CliException("E_KM_" + status, diagnosis, 3, e);
        }
        return new CliException("E_KM", diagnosis, 3, e);
    }

    /**
     * The one line an operator reads: the server's own diagnosis, the OAuth error and
     * problem type, the conflicting grants when the API names them, and the wait hint
     * when the problem carries one. {@link TerminalSafe} strips any control sequence
     * before it reaches the terminal.
     */
    private static String diagnosis(KeyManagementSdkException e) {
        StringBuilder message = new StringBuilder(
                e.getMessage() != null ? TerminalSafe.text(e.getMessage()) : "Key management operation failed");
        String oauthError = e.getOAuthError() == null ? null : TerminalSafe.text(e.getOAuthError());
        // A part is appended only when the message does not already contain it, so the same text
        // is not printed twice.
        if (oauthError != null && message.indexOf(oauthError) < 0) {
            message.append(" (OAuth error: ").append(oauthError).append(')');
        }
        String detail = e.getProblemDetail() == null ? null : TerminalSafe.text(e.getProblemDetail());
        if (detail != null && !detail.isBlank() && message.indexOf(detail) < 0) {
            message.append(": ").append(detail);
        }
        String type = e.getProblemType();
        if (type != null && !type.isBlank()) {
            message.append(" [").append(TerminalSafe.text(type)).append(']');
        }
        Object conflicting = e.getProblemExtensions().get("conflictingGrantIds");
        if (conflicting instanceof List<?> ids && !ids.isEmpty()) {
            List<String> rendered = new ArrayList<>();
            for (Object id : ids) {
                rendered.add(TerminalSafe.text(String.valueOf(id)));
            }
            message.append(". Conflicting grants: ").append(String.join(", ", rendered));
        }
        // For example, a 30-second wait appends ". Retry after 30 seconds."
        e.getRetryAfter().map(Duration::toSeconds).ifPresent(
                seconds -> message.append(". Retry after ").append(seconds).append(" seconds."));
        return message.toString();
    }

    /**
     * A sanctioned diagnosis that is not an SDK failure: the cause is named by its type
     * and only its type, because a failure's message can echo a value typed on the
     * command line.
     */
    public static String unexpectedFailure(String prefix, Exception ex) {
        Throwable root = unwrapCause(ex);
        // A throwable with no cause is its own root, and then no "caused by" part is printed.
        String cause = root != null && root != ex
                ? " (caused by " + root.getClass().getSimpleName() + ")" : "";
        return prefix + ": " + ex.getClass().getSimpleName() + cause
                + ". Its message is not printed, since it can repeat a value typed on the command line.";
    }

    protected static Throwable unwrapCause(Throwable t) {
        Throwable cur = t;
        // The loop stops at a throwable that names itself as its cause.
        while (cur != null && cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        return cur;
    }

    /** Removes one trailing slash from a URL. */
    protected static String stripTrailingSlash(String url) {
        if (url == null) {
            return null;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Parses a UUID command-line value. A null value is optional and returned as null.
     * The given value is not repeated in the diagnosis: it may be credential material
     * typed into the wrong option.
     */
    protected static UUID uuid(String value, String flag) {
        if (value == null) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            throw new CliException("E_BAD_UUID",
                    "E_BAD_UUID: Invalid UUID for " + flag
                            + "; the value given is not repeated, since a secret "
                            + "typed into the wrong option would be printed.", 1);
        }
    }

    /** An empty option list is an absent option. */
    protected static List<String> orNull(List<String> values) {
        return values == null || values.isEmpty() ? null : values;
    }

    /**
     * Parses a key-pair flag given as {@code <sourceKid>:<targetKid>}, building the
     * {@code sourceKid}/{@code targetKid} members of the JSON document. The value must
     * hold exactly one {@code :} with a non-empty kid on each side.
     */
    protected static List<Map<String, String>> keyPairs(List<String> pairs, String flag) {
        // An empty list returns null, so the flag counts as absent.
        if (pairs == null || pairs.isEmpty()) {
            return null;
        }
        List<Map<String, String>> parsed = new ArrayList<>();
        for (String pair : pairs) {
            int separator = pair.indexOf(':');
            // A separator index of 0 or less rejects a leading colon and a value with no colon at
            // all. The other two tests reject a trailing colon and a second colon. For example,
            // "k1:k2" passes, while "k1:k2:k3" and ":k2" fail.
            if (separator <= 0 || separator == pair.length() - 1 || pair.indexOf(':', separator + 1) >= 0) {
                throw new CliException("E_BAD_PAIR", "E_BAD_PAIR: " + flag
                        + " takes <sourceKid>:<targetKid>; the value given is not repeated, "
                        + "since a secret typed into the wrong option would be printed.", 1);
            }
            Map<String, String> keyPair = new LinkedHashMap<>();
            keyPair.put("sourceKid", pair.substring(0, separator));
            keyPair.put("targetKid", pair.substring(separator + 1));
            parsed.add(keyPair);
        }
        return parsed;
    }
}
