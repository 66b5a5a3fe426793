/*
 * Runs one job from each ankasecure-km command group through AnkaSecureKeyManagementCLI against a
 * single StandIn server started once for the class. Setup creates a P-256 key pair, writes both
 * halves as PEM, registers the public key for four workload ids, points user.home at the temporary
 * folder and runs init once, so every test reuses that stored configuration. run keeps the last
 * command's stdout and stderr in the static out and err fields, which json() and the assertions
 * read. A check must therefore come after the run it refers to and before the next run. Tests
 * create their own keys under random kids, so they do not collide on the shared server.
 */
package co.alvovio.ankasecure.keymanagement.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.StandIn;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/** One job per ankasecure-km command group, run through the CLI against the stand-in server. */
class KmCliJobsTest {

    /**
     * The workload init signs in as; the other three exist only for
     * serverRefusalsMapToTheirExitCodes.
     */
    private static final String WORKLOAD = "5b0e1c1e-0000-4000-8000-00000000000a";
    /**
     * In serverRefusalsMapToTheirExitCodes this id ends in E_PLATFORM_SESSION_NO_TENANT, the next
     * one succeeds after a second sign-in, and the last one fails with E_AUTH_FAILED.
     */
    private static final String ROOT_WORKLOAD = "00000000-0000-0000-0000-000000000001";
    private static final String FIRST_TOKEN_REFUSED = "00000000-0000-0000-0000-000000000401";
    private static final String ALWAYS_REFUSED = "00000000-0000-0000-0000-000000000402";

    @TempDir
    static Path dir;

    private static StandIn server;
    private static Path key;
    private static String savedHome;
    /**
     * Static because run and json() are static; each call to run replaces both fields.
     */
    private static String out;
    private static String err;

    @BeforeAll
    static void startAndInit() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        key = pem(dir.resolve("workload.pem"), "PRIVATE KEY", pair.getPrivate().getEncoded());
        // Owner-only permissions are set before the key is used. This call needs a POSIX file
        // system and throws UnsupportedOperationException elsewhere.
        Files.setPosixFilePermissions(key, PosixFilePermissions.fromString("rw-------"));
        String pub = pem(dir.resolve("workload.pub"), "PUBLIC KEY", pair.getPublic().getEncoded()).toString();
        // Each --workload pairs an id with a public-key path, separated by a colon. All four share
        // one key, so the same private key signs in as any of them.
        server = StandIn.start("--workload", WORKLOAD + ":" + pub, "--workload", ROOT_WORKLOAD + ":" + pub,
                "--workload", FIRST_TOKEN_REFUSED + ":" + pub, "--workload", ALWAYS_REFUSED + ":" + pub);
        savedHome = System.getProperty("user.home");
        // Moves the home folder so init writes under dir/home/.ankasecure-km instead of the real
        // home; @AfterAll puts the saved value back.
        System.setProperty("user.home", dir.resolve("home").toString());
        // --insecure stores the TLS skip setting; this is why run strips the TLS warning from
        // stderr.
        assertEquals(0, run("init", "--url", "https://localhost:" + server.port, "--workload-id", WORKLOAD,
                "--private-key-file", key.toString(), "--insecure"));
    }

    @AfterAll
    static void stop() {
        System.setProperty("user.home", savedHome);
        server.close();
    }

    @Test
    void initStoresAnOwnerOnlyConfigurationAndRefusesToOverwriteIt() throws IOException {
        Path config = dir.resolve("home/.ankasecure-km/config.properties");
        // The configuration init wrote must be rw------- and must record the private-key path it
        // was given.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(config)));
        assertTrue(Files.readString(config).contains("workload.private-key-file=" + key));
        // A second init over the stored configuration must exit 1 with E_CONFIG_EXISTS instead of
        // overwriting it.
        assertEquals(1, run("init", "--url", "https://localhost:" + server.port, "--workload-id", WORKLOAD,
                "--private-key-file", key.toString()));
        assertTrue(err.contains("E_CONFIG_EXISTS"));
    }

    @Test
    void viewSessionShowsTheTokensTenant() {
        assertEquals(0, run("view-session"));
        // The tenant comes from the token issued by the StandIn server, which is why it is
        // compared with server.tenant and not with a constant.
        assertEquals(server.tenant, json().get("tenantId").getAsString());
        assertEquals(WORKLOAD, json().get("workloadId").getAsString());
    }

    @Test
    void keysCreateMergesTheBodyFileWithTheFlagsAndReadsBack() throws IOException {
        // The body supplies algorithm and purpose while --kid comes from the flag; reading the key
        // back shows the body's algorithm was kept.
        Path body = Files.writeString(dir.resolve("key.json"), "{\"algorithm\":\"ML-DSA-65\",\"purpose\":\"SIGNATURE\"}");
        String kid = newKey(body);
        assertEquals(0, run("keys", "get", "--kid", kid));
        assertEquals("ML-DSA-65", json().get("algorithm").getAsString());
    }

    @Test
    void materialsListTheKeysFirstVersion() throws IOException {
        String kid = newKey(null);
        assertEquals(0, run("materials", "list", "--kid", kid));
        // materials list prints a JSON array; the first entry of a new key has version 1.
        assertEquals(1, JsonParser.parseString(out).getAsJsonArray().get(0).getAsJsonObject().get("version").getAsInt());
    }

    @Test
    void rotationMakesANewVersion() throws IOException {
        String kid = newKey(null);
        // Rotation needs an idempotency key; a random one per run keeps calls from being treated
        // as repeats, and currentVersion moves from 1 to 2.
        assertEquals(0, run("rotation", "rotate", "--kid", kid, "--idempotency-key", UUID.randomUUID().toString()));
        assertEquals(2, json().get("currentVersion").getAsInt());
    }

    @Test
    void destructionRequestPrintsThePendingApprovalAndQuorumRequestsFollowIt() throws IOException {
        String kid = newKey(null);
        // The request does not destroy the key. It returns PENDING_APPROVAL with a quorumRequestId
        // and writes a notice on stderr that starts with the action and the kid.
        assertEquals(0, run("destruction", "request-key", "--kid", kid, "--reason", "retired"));
        assertEquals("PENDING_APPROVAL", json().get("status").getAsString());
        assertTrue(err.startsWith("Pending approval: KEY_MARK_FOR_DESTRUCTION on " + kid));
        // The quorum request id is taken from this output before the next run overwrites out.
        String request = json().get("quorumRequestId").getAsString();
        assertEquals(0, run("quorum-requests", "cancel", "--id", request));
        assertEquals("CANCELLED", json().get("status").getAsString());
        assertEquals(0, run("quorum-requests", "get", "--id", request));
        assertEquals(kid, json().get("target").getAsString());
    }

    @Test
    void exchangeContextsAndExchangesAreCreatedAndRead() throws IOException {
        // The exchange refers to the context just created, so the context has to be made first.
        String context = created("exchange-contexts", "{\"name\":\"ctx\"}");
        String exchange = created("exchanges", "{\"name\":\"ex\",\"exchangeContextId\":\"" + context
                + "\",\"relationship\":\"SELF\"}");
        assertEquals(0, run("exchanges", "get", "--id", exchange));
        // A newly created exchange starts in DRAFT.
        assertEquals("DRAFT", json().get("status").getAsString());
        assertEquals(0, run("exchange-contexts", "suspend", "--id", context, "--reason", "pause"));
        assertEquals("SUSPENDED", json().get("status").getAsString());
    }

    @Test
    void capabilityGrantsAndConstraintPoliciesWorkTogether() throws IOException {
        String kid = newKey(null);
        // A new policy has exactly one version, so versions prints a one-element array.
        String policy = created("constraint-policies", "{\"name\":\"p\",\"maxUses\":10}");
        assertEquals(0, run("constraint-policies", "versions", "--id", policy));
        assertEquals(1, JsonParser.parseString(out).getAsJsonArray().size());
        assertEquals(0, run("directory", "list-actors"));
        // Takes the first actor in the directory's paged content, which assumes the StandIn server
        // lists at least one actor.
        String actor = json().getAsJsonArray("content").get(0).getAsJsonObject().get("id").getAsString();
        assertEquals(0, run("capability-grants", "create", "--actor-id", actor, "--capability", "SIGN",
                "--asset-kid", kid, "--constraint-policy-id", policy));
        String grant = json().get("id").getAsString();
        assertEquals(0, run("capability-grants", "get", "--id", grant));
        assertEquals(kid, json().getAsJsonArray("assetKids").get(0).getAsString());
    }

    @Test
    void internalCryptoUseCaseSecretIsShownOnceOnly() throws IOException {
        Path body = Files.writeString(dir.resolve("uc.json"), "{\"name\":\"uc\",\"capabilities\":[\"SIGN\"],"
                + "\"assetKids\":[\"" + newKey(null) + "\"]}");
        // The message supplier prints err only when the assertion fails.
        assertEquals(0, run("internal-crypto-use-cases", "create", "--body-file", body.toString()), () -> err);
        // The secret appears only in the create response, with a stderr notice; the get below must
        // not carry a clientSecret member at all.
        assertFalse(json().getAsJsonObject("credential").get("clientSecret").getAsString().isEmpty());
        assertTrue(err.contains("The client secret is shown only once"));
        assertEquals(0, run("internal-crypto-use-cases", "get", "--id", json().get("useCaseId").getAsString()));
        assertFalse(json().getAsJsonObject("credential").has("clientSecret"));
    }

    @Test
    void directoryReadsAnApplicationFromTheList() {
        assertEquals(0, run("directory", "list-applications"));
        JsonObject first = json().getAsJsonArray("content").get(0).getAsJsonObject();
        assertEquals(0, run("directory", "get-application", "--application-id", first.get("id").getAsString()));
        // Names are compared as JSON elements, so both the type and the value must match.
        assertEquals(first.get("name"), json().get("name"));
    }

    @Test
    void serverRefusalsMapToTheirExitCodes() throws IOException {
        // An unknown kid exits 3 with E_KM_404 on stderr.
        assertEquals(3, run("keys", "get", "--kid", "no-such-key"));
        assertTrue(err.startsWith("E_KM_404"));
        assertEquals(1, runAs(ROOT_WORKLOAD, "keys", "list"));
        assertTrue(err.startsWith("E_PLATFORM_SESSION_NO_TENANT"));
        // The first token is refused: the command signs in once more and succeeds.
        assertEquals(0, runAs(FIRST_TOKEN_REFUSED, "keys", "list"));
        assertEquals(2, runAs(ALWAYS_REFUSED, "keys", "list"));
        assertTrue(err.startsWith("E_AUTH_FAILED"));
    }

    /** Runs a command as another workload, from a configuration written without init. */
    private static int runAs(String workload, String... args) throws IOException {
        // Each workload gets its own home folder named after its id under dir, and the
        // configuration is rewritten on every call.
        Path home = dir.resolve(workload);
        Path config = home.resolve(".ankasecure-km/config.properties");
        Files.createDirectories(config.getParent());
        // Written by hand with the same keys init stores: URL, TLS skip, WORKLOAD mode, id and the
        // shared private-key path.
        Files.writeString(config, "api.url=https://localhost:" + server.port + "\ninsecure.skip.tls.verify=true\n"
                + "auth.mode=WORKLOAD\nworkload.id=" + workload + "\nworkload.private-key-file=" + key + "\n");
        // Keeps the current home, which is dir/home from setup, and restores it in finally so
        // later tests still use the init configuration.
        String own = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            return run(args);
        } finally {
            System.setProperty("user.home", own);
        }
    }

    private static String newKey(Path body) {
        String kid = "k-" + UUID.randomUUID();
        // Without a body the key is made from flags alone; with a body the file supplies the
        // fields and --kid is added from the flag. Either way exit 0 is required before the kid is
        // returned.
        assertEquals(0, body == null
                ? run("keys", "create", "--kid", kid, "--algorithm", "ML-DSA-65", "--purpose", "SIGNATURE")
                : run("keys", "create", "--body-file", body.toString(), "--kid", kid));
        return kid;
    }

    private static String created(String group, String body) throws IOException {
        // The body file is named after the group, so a later call for the same group overwrites
        // it.
        Path file = Files.writeString(dir.resolve(group + ".json"), body);
        assertEquals(0, run(group, "create", "--body-file", file.toString()), () -> err);
        return json().get("id").getAsString();
    }

    private static JsonObject json() {
        // Parses the last command's stdout and throws if it is not a JSON object.
        return JsonParser.parseString(out).getAsJsonObject();
    }

    private static int run(String... args) {
        // A new command line with its own writers on every call, so output from earlier runs never
        // mixes in.
        CommandLine cli = AnkaSecureKeyManagementCLI.commandLine();
        StringWriter o = new StringWriter();
        StringWriter e = new StringWriter();
        cli.setOut(new PrintWriter(o, true));
        cli.setErr(new PrintWriter(e, true));
        int code = AnkaSecureKeyManagementCLI.run(cli, args);
        out = o.toString();
        // The TLS warning of the insecure configuration comes first; the diagnosis follows it.
        err = e.toString().replace("[WARN] TLS verification disabled — DO NOT use in production\n", "");
        return code;
    }

    private static Path pem(Path file, String type, byte[] der) throws IOException {
        // PEM body with the MIME encoder set to 64-character lines separated by "\n", between
        // BEGIN and END lines of the given type.
        return Files.writeString(file, "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----\n");
    }
}
