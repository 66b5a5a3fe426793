/*
 * Thin front over the signing and verification services. Each public method rejects null arguments
 * with NullPointerException and then calls begin, which asks the token source for an access token
 * and starts a timer. It then hands the work to svc.sig(), or to svc.migration() for the two
 * stream-verify methods, and stops the timer only after a successful result. The three
 * file-signing methods stop the timer with throughput measured on the input path, and all other
 * methods stop it plainly.
 */
package co.alvovio.ankasecure.sdk.operations;

import co.alvovio.ankasecure.sdk.auth.TokenSource;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.model.JwsSerialization;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

/**
 * Digital signatures and signature verification.
 *
 * <p>Every method enforces two preconditions:
 *
 * <ul>
 *   <li>The arguments must be non-null — {@link NullPointerException} otherwise.
 *   <li>The token source is queried for an access token before the call is made.
 * </ul>
 *
 * <p>When timing instrumentation is enabled, the elapsed time and, for file-bearing methods,
 * throughput are reported through the user logger.
 */
public final class SignatureOperations {

    /**
     * Source of the service clients; sig() and migration() are fetched from it on every call
     * rather than cached in this class.
     */
    private final InternalServiceFactory svc;
    private final TokenSource tokenSource;
    /**
     * Read anew at each begin call, so switching timing on or off takes effect on the next
     * operation without rebuilding this object.
     */
    private final BooleanSupplier timingMetricsEnabled;
    /**
     * Passed to every timer as the destination for its elapsed-time and throughput reports.
     */
    private final Logger userLogger;

    public SignatureOperations(
            InternalServiceFactory svc,
            TokenSource tokenSource,
            BooleanSupplier timingMetricsEnabled,
            Logger userLogger) {
        // All four collaborators are checked here, so a null fails at construction rather than on
        // the first operation, with the parameter name as the exception message.
        this.svc = Objects.requireNonNull(svc, "svc");
        this.tokenSource = Objects.requireNonNull(tokenSource, "tokenSource");
        this.timingMetricsEnabled = Objects.requireNonNull(timingMetricsEnabled, "timingMetricsEnabled");
        this.userLogger = Objects.requireNonNull(userLogger, "userLogger");
    }

    /**
     * Shared prologue of every operation. The token request runs before the timer starts, so the
     * time spent getting a token is not counted in the reported duration, and an exception from it
     * means no timer is started. Callers treat a null return as no timer and skip stopping it.
     */
    private TimingMetrics.Timer begin(String operation) throws AnkaSecureSdkException {
        // Query the token source so a missing token fails before the call. The raw access token is never copied here.
        tokenSource.accessToken();
        return TimingMetrics.start(operation, userLogger, timingMetricsEnabled.getAsBoolean());
    }

    /** Signs {@code data}. */
    public SignResult sign(String kid, byte[] data) throws AnkaSecureSdkException {
        // These checks run before begin, so a null argument fails without touching the token
        // source or starting a timer.
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(data, "data");
        // The label "sign" is shared with the serialization overload, so both overloads are
        // reported under one name.
        TimingMetrics.Timer timer = begin("sign");
        try {
            SignResult result = svc.sig().signBytes(kid, data);
            // Reached only when signBytes returns normally; an exception skips stop, so failed
            // calls are not timed.
            if (timer != null) {
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            throw e;
        }
    }

    /** Signs {@code data} with explicit serialization. */
    public SignResult sign(String kid, byte[] data, JwsSerialization serialization)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(data, "data");
        // Same flow as the two-argument overload, with serialization handed to signBytes as given.
        TimingMetrics.Timer timer = begin("sign");
        try {
            SignResult result = svc.sig().signBytes(kid, data, serialization);
            if (timer != null) {
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            throw e;
        }
    }

    /** Signs a file and writes the signature to {@code output}. */
    public SignResult signFileCompact(String kid, Path input, Path output)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");
        // The label "signFile" is shared by both signFileCompact overloads, while the streaming
        // variant uses its own label.
        TimingMetrics.Timer timer = begin("signFile");
        try {
            SignResult result = svc.sig().signFile(kid, input, output);
            if (timer != null) {
                // Throughput is measured against input, the file that was signed, not the written
                // output file.
                timer.stopWithThroughput(input);
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            throw e;
        }
    }

    /** Signs a file with explicit serialization. */
    public SignResult signFileCompact(
            String kid, Path input, Path output, JwsSerialization serialization)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");
        // Same label and flow as the three-argument overload, plus the serialization argument.
        TimingMetrics.Timer timer = begin("signFile");
        try {
            SignResult result = svc.sig().signFile(kid, input, output, serialization);
            if (timer != null) {
                timer.stopWithThroughput(input);
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            throw e;
        }
    }

    /** Stream-signs a file and writes the signature to {@code output}. */
    public SignResult signFileStream(String kid, Path input, Path output)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");
        // A distinct label, so stream signing can be told apart from compact signing in timing
        // output.
        TimingMetrics.Timer timer = begin("signFileStream");
        try {
            SignResult result = svc.sig().signFileStream(kid, input, output);
            if (timer != null) {
                timer.stopWithThroughput(input);
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            throw e;
        }
    }

    /** Verifies a JWS read from a file. */
    public VerifySignatureResult verifySignatureFile(Path jwsFile) throws AnkaSecureSdkException {
        Objects.requireNonNull(jwsFile, "jwsFile");
        // Both the file and string verify methods log under "verifySignature", so the label alone
        // cannot tell their timings apart.
        TimingMetrics.Timer timer = begin("verifySignature");
        try {
            VerifySignatureResult result = svc.sig().verifySignature(jwsFile);
            if (timer != null) {
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            throw e;
        }
    }

    /** Verifies a JWS given as a string. */
    public VerifySignatureResult verifySignature(String jws) throws AnkaSecureSdkException {
        Objects.requireNonNull(jws, "jws");
        TimingMetrics.Timer timer = begin("verifySignature");
        try {
            // Although this overload takes a String, it goes to the service's bytes-based verify
            // method.
            VerifySignatureResult result = svc.sig().verifySignatureBytes(jws);
            if (timer != null) {
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            throw e;
        }
    }

    /** Stream-verifies a data file against a signature file. */
    public VerifySignatureResult verifySignatureStream(Path dataFile, Path signatureFile)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(dataFile, "dataFile");
        Objects.requireNonNull(signatureFile, "signatureFile");
        TimingMetrics.Timer timer = begin("verifySignatureStream");
        try {
            VerifySignatureResult result =
                    svc.migration().verifySignatureStream(dataFile, signatureFile);
            if (timer != null) {
                // A plain stop with no throughput, even though a data file is involved.
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            throw e;
        }
    }

    /**
     * Stream-verifies a data file against a public key and signature supplied inline.
     */
    public VerifySignatureResult verifySignatureUtilityStream(
            String kty, String alg, String publicKeyB64, String signatureB64, Path dataFile)
            throws AnkaSecureSdkException {
        // All five inputs are required, and the key and signature strings are passed on without
        // being decoded here.
        Objects.requireNonNull(kty, "kty");
        Objects.requireNonNull(alg, "alg");
        Objects.requireNonNull(publicKeyB64, "publicKeyB64");
        Objects.requireNonNull(signatureB64, "signatureB64");
        Objects.requireNonNull(dataFile, "dataFile");
        TimingMetrics.Timer timer = begin("verifySignatureUtilityStream");
        try {
            VerifySignatureResult result =
                    svc.migration()
                            .verifySignatureUtilityStream(
                                    kty, alg, publicKeyB64, signatureB64, dataFile);
            if (timer != null) {
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            throw e;
        }
    }
}
