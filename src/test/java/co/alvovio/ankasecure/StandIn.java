package co.alvovio.ankasecure;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Starts the stand-in platform server ({@code stubs/}, built by {@code .ci/run} before the tests) on a free
 * loopback port, with one registered application client, one actor with an EC key pair and the demo playground keys.
 *
 * <p>{@link #shared()} is one server for the whole test run; {@link #start(String...)} a private one with
 * extra stand-in options (for example {@code --max-plaintext 1000}).</p>
 */
public final class StandIn implements AutoCloseable {

    public static final Path JAR = Path.of("stubs", "target", "platform-standin.jar");

    private static StandIn shared;

    public final String tenant = UUID.randomUUID().toString();
    public final String clientId = UUID.randomUUID().toString();
    public final String clientSecret = "secret-" + UUID.randomUUID();
    public final String actorId = UUID.randomUUID().toString();
    /** The actor's private key as a JWK file (its public key is registered with {@code --actor}). */
    public final Path actorKey;
    public final int port;
    /** The comma-separated kids of the demo playground keys ({@code ankasecure.demo.kids}). */
    public final String demoKids;
    private final Process process;

    private StandIn(String... extra) throws IOException {
        if (!Files.isRegularFile(JAR)) {
            throw new IllegalStateException(JAR + " is missing: build the stand-in first (cd stubs && mvn package)");
        }
        actorKey = Files.createTempFile("actor", ".jwk");
        actorKey.toFile().deleteOnExit();
        try {
            Files.writeString(actorKey, new ECKeyGenerator(Curve.P_256).generate().toJSONString());
        } catch (JOSEException e) {
            throw new IOException(e);
        }
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", JAR.toString(), "0", "--tenant", tenant, "--client", clientId + ":" + clientSecret,
                "--actor", actorId + ":" + actorKey, "--demo-keys"));
        cmd.addAll(List.of(extra));
        process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        var out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String kids = null;
        int bound = -1;
        for (String line; bound < 0 && (line = out.readLine()) != null; ) {
            if (line.startsWith("ankasecure.demo.kids=")) kids = line.substring("ankasecure.demo.kids=".length());
            if (line.startsWith("PORT=")) bound = Integer.parseInt(line.substring(5).trim());
        }
        if (bound < 0) {
            process.destroyForcibly();
            throw new IllegalStateException("the stand-in server did not start");
        }
        port = bound;
        demoKids = kids;
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }), "stand-in-stdout");
        drain.setDaemon(true);
        drain.start();
    }

    /** One stand-in server for the whole test run, stopped when the JVM exits. */
    public static synchronized StandIn shared() throws IOException {
        if (shared == null) {
            shared = new StandIn();
            Runtime.getRuntime().addShutdownHook(new Thread(shared::close));
        }
        return shared;
    }

    /** A private stand-in server with extra options; close it when done. */
    public static StandIn start(String... extra) throws IOException {
        return new StandIn(extra);
    }

    public String host() {
        return "localhost";
    }

    @Override
    public void close() {
        process.destroy();
    }

    /** A CMS SignedData over {@code content} with a fresh self-signed EC certificate (the PKCS#7 jobs' input). */
    public static byte[] signedData(byte[] content) throws Exception {
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(256);
        KeyPair kp = ec.generateKeyPair();
        X500Name name = new X500Name("CN=test signer");
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate());
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000L),
                name, kp.getPublic()).build(signer);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(signer, cert));
        gen.addCertificate(cert);
        return gen.generate(new CMSProcessableByteArray(content), true).getEncoded();
    }
}
