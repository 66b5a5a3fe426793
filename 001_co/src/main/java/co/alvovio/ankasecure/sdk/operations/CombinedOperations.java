/*
 * Front door for multi-step cryptographic operations: re-encrypting JWE tokens and files under a
 * new key, re-signing JWS data, sign-then-encrypt and decrypt-then-verify on bytes and files, plus
 * utility encryption and signature checks with a caller-supplied public key. Every method follows
 * one pattern: reject null required arguments, call begin to check the token and open an optional
 * timer, delegate to the crypto, sig, migration or combinedOperations service from the factory,
 * then stop the timer and return the service's result. File methods report throughput from one
 * file's size, mostly the input. Failures propagate as AnkaSecureSdkException without stopping the
 * timer.
 */
package co.alvovio.ankasecure.sdk.operations;

import co.alvovio.ankasecure.sdk.auth.TokenSource;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.JwsSerialization;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

/**
 * Combined signature and encryption operations.
 */
public final class CombinedOperations {

  /**
   * The factory supplies each backend service per call, and timingMetricsEnabled is read afresh at
   * every begin, so toggling it takes effect on the next operation.
   */
  private final InternalServiceFactory serviceFactory;
  private final TokenSource tokenSource;
  private final BooleanSupplier timingMetricsEnabled;
  private final Logger userLogger;

  public CombinedOperations(
      InternalServiceFactory svc,
      TokenSource tokenSource,
      BooleanSupplier timingMetricsEnabled,
      Logger userLogger) {
    this.serviceFactory = Objects.requireNonNull(svc, "svc");
    this.tokenSource = Objects.requireNonNull(tokenSource, "tokenSource");
    this.timingMetricsEnabled = Objects.requireNonNull(timingMetricsEnabled, "timingMetricsEnabled");
    this.userLogger = Objects.requireNonNull(userLogger, "userLogger");
  }

  /**
   * Runs before any delegation; because the token check precedes TimingMetrics.start, a token
   * failure throws with no timer opened.
   */
  private TimingMetrics.Timer begin(String operation) throws AnkaSecureSdkException {
    // Query the token source so a missing token fails before the call.
    tokenSource.accessToken();
    return TimingMetrics.start(operation, userLogger, timingMetricsEnabled.getAsBoolean());
  }

  /**
   * sourceKid is not null-checked here and goes to the service as given; only newKid and the token
   * are required.
   */
  public ReencryptResult reencrypt(String newKid, String sourceKid, String jweToken) throws AnkaSecureSdkException {
    Objects.requireNonNull(newKid, "newKid");
    Objects.requireNonNull(jweToken, "jweToken");
    var timer = begin("reencrypt");
    try {
      var result = serviceFactory.crypto().reencryptBytes(newKid, sourceKid, jweToken);
      if (timer != null) timer.stop();
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Compact file variant, recorded under the name reencryptFile; throughput is measured against
   * inFile, and sourceKid may again be null.
   */
  public ReencryptResult reencryptFileCompact(String newKid, String sourceKid, Path inFile, Path outFile) throws AnkaSecureSdkException {
    Objects.requireNonNull(newKid, "newKid");
    Objects.requireNonNull(inFile, "input");
    Objects.requireNonNull(outFile, "output");
    var timer = begin("reencryptFile");
    try {
      var result = serviceFactory.crypto().reencryptFile(newKid, sourceKid, inFile, outFile);
      if (timer != null) timer.stopWithThroughput(inFile);
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * The streaming variant takes the previous header as a string instead of a source key id, and
   * previousHeader is not null-checked.
   */
  public ReencryptResult reencryptFileStream(String newKid, String previousHeader, Path inFile, Path outFile)
      throws AnkaSecureSdkException {
    Objects.requireNonNull(newKid, "newKid");
    Objects.requireNonNull(inFile, "input");
    Objects.requireNonNull(outFile, "output");
    var timer = begin("reencryptFileStream");
    try {
      var result = serviceFactory.crypto().reencryptFileStream(newKid, previousHeader, inFile, outFile);
      if (timer != null) timer.stopWithThroughput(inFile);
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Encrypts a file with a caller-supplied Base64 public key instead of a stored key id; all five
   * arguments are required.
   */
  public EncryptResult encryptFileUtilityStream(String kty, String algorithm, String publicKeyB64, Path inFile, Path outFile)
      throws AnkaSecureSdkException {
    Objects.requireNonNull(kty, "kty");
    Objects.requireNonNull(algorithm, "alg");
    Objects.requireNonNull(publicKeyB64, "publicKeyB64");
    Objects.requireNonNull(inFile, "input");
    Objects.requireNonNull(outFile, "output");
    var timer = begin("encryptFileUtilityStream");
    try {
      // Delegates to the migration service rather than the crypto service, and no stored key id is
      // involved.
      var result = serviceFactory.migration().encryptFileUtilityStream(
          kty, algorithm, publicKeyB64, inFile, outFile);
      if (timer != null) timer.stopWithThroughput(inFile);
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Checks a Base64 signature over dataFile using a supplied public key; unlike the other file
   * methods it has no output file and stops the timer without throughput.
   */
  public VerifySignatureResult verifySignatureUtilityStream(String kty, String algorithm, String publicKeyB64, String signatureB64,
      Path dataFile) throws AnkaSecureSdkException {
    Objects.requireNonNull(kty, "kty");
    Objects.requireNonNull(algorithm, "alg");
    Objects.requireNonNull(publicKeyB64, "publicKeyB64");
    Objects.requireNonNull(signatureB64, "signatureB64");
    Objects.requireNonNull(dataFile, "dataFile");
    var timer = begin("verifySignatureUtilityStream");
    try {
      var result = serviceFactory.migration().verifySignatureUtilityStream(
          kty, algorithm, publicKeyB64, signatureB64, dataFile);
      if (timer != null) timer.stop();
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Re-signs an in-memory JWS under newKid; this overload passes no serialization, while the
   * overload below forwards one.
   */
  public ResignResult resign(String newKid, String sourceKid, String jws) throws AnkaSecureSdkException {
    Objects.requireNonNull(newKid, "newKid");
    Objects.requireNonNull(jws, "jws");
    var timer = begin("resign");
    try {
      // sig() serves re-signing while crypto() serves re-encryption; one factory instance backs
      // both.
      var result = serviceFactory.sig().resignBytes(newKid, sourceKid, jws);
      if (timer != null) timer.stop();
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * serialization is forwarded without a null check, so a null value reaches the sig service as
   * given.
   */
  public ResignResult resign(String newKid, String sourceKid, String jws, JwsSerialization serialization) throws AnkaSecureSdkException {
    Objects.requireNonNull(newKid, "newKid");
    Objects.requireNonNull(jws, "jws");
    var timer = begin("resign");
    try {
      var result = serviceFactory.sig().resignBytes(newKid, sourceKid, jws, serialization);
      if (timer != null) timer.stop();
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * File re-signing, recorded under the name resignFile with throughput from inFile; sourceKid may
   * be null.
   */
  public ResignResult resignFileCompact(String newKid, String sourceKid, Path inFile, Path outFile) throws AnkaSecureSdkException {
    Objects.requireNonNull(newKid, "newKid");
    Objects.requireNonNull(inFile, "input");
    Objects.requireNonNull(outFile, "output");
    var timer = begin("resignFile");
    try {
      var result = serviceFactory.sig().resignFile(newKid, sourceKid, inFile, outFile);
      if (timer != null) timer.stopWithThroughput(inFile);
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Same as the overload above but with a serialization choice, which is not null-checked; both
   * overloads share the resignFile metric name.
   */
  public ResignResult resignFileCompact(String newKid, String sourceKid, Path inFile, Path outFile, JwsSerialization serialization) throws AnkaSecureSdkException {
    Objects.requireNonNull(newKid, "newKid");
    Objects.requireNonNull(inFile, "input");
    Objects.requireNonNull(outFile, "output");
    var timer = begin("resignFile");
    try {
      var result = serviceFactory.sig().resignFile(newKid, sourceKid, inFile, outFile, serialization);
      if (timer != null) timer.stopWithThroughput(inFile);
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Streaming re-sign reads the previous JWS header from a file that is given first, ahead of the
   * key ids; its null-check message names it oldJwsHeader.
   */
  public ResignResult resignFileStream(Path previousHeaderFile, String newKid, String sourceKid, Path inFile, Path outFile)
      throws AnkaSecureSdkException {
    Objects.requireNonNull(previousHeaderFile, "oldJwsHeader");
    Objects.requireNonNull(newKid, "newKid");
    Objects.requireNonNull(inFile, "input");
    Objects.requireNonNull(outFile, "output");
    var timer = begin("resignFileStream");
    try {
      var result = serviceFactory.sig().resignFileStream(previousHeaderFile, newKid, sourceKid, inFile, outFile);
      if (timer != null) timer.stopWithThroughput(inFile);
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Signs the data and then encrypts the resulting JWS.
   */
  public SignEncryptResult signThenEncrypt(String signingKid, String encryptionKid, byte[] data)
      throws AnkaSecureSdkException {
    // The null-check messages say signKid and encryptKid rather than the parameter names, so
    // exception text shows those labels.
    Objects.requireNonNull(signingKid, "signKid");
    Objects.requireNonNull(encryptionKid, "encryptKid");
    Objects.requireNonNull(data, "data");
    var timer = begin("signThenEncrypt");
    try {
      // Both steps run in one call to the combined service, so the timer spans signing and
      // encryption together.
      var result = serviceFactory.combinedOperations().signThenEncrypt(signingKid, encryptionKid, data);
      if (timer != null) timer.stop();
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Signs the data with the specified serialization and then encrypts the resulting JWS.
   */
  public SignEncryptResult signThenEncrypt(String signingKid, String encryptionKid, byte[] data,
      JwsSerialization serialization) throws AnkaSecureSdkException {
    // This overload forwards a serialization choice for the inner JWS; it shares the
    // signThenEncrypt metric name with the overload above, so timings from both are logged under
    // one label.
    Objects.requireNonNull(signingKid, "signKid");
    Objects.requireNonNull(encryptionKid, "encryptKid");
    Objects.requireNonNull(data, "data");
    var timer = begin("signThenEncrypt");
    try {
      var result = serviceFactory.combinedOperations().signThenEncrypt(signingKid, encryptionKid, data, serialization);
      if (timer != null) timer.stop();
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Decrypts the JWE and then verifies the JWS.
   */
  public DecryptVerifyResult decryptThenVerify(String recipientKid, String encryptedJws)
      throws AnkaSecureSdkException {
    // Only the encrypted token is required; recipientKid may be null and is passed to the service
    // as given.
    Objects.requireNonNull(encryptedJws, "jweToken");
    var timer = begin("decryptThenVerify");
    try {
      // The timer likewise covers decryption and verification as a single measurement.
      var result = serviceFactory.combinedOperations().decryptThenVerify(recipientKid, encryptedJws);
      if (timer != null) timer.stop();
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Compact file form of sign-then-encrypt; throughput is taken from the plaintext inFile.
   */
  public SignEncryptResult signThenEncryptFileCompact(String signingKid, String encryptionKid, Path inFile, Path outFile)
      throws AnkaSecureSdkException {
    Objects.requireNonNull(signingKid, "signKid");
    Objects.requireNonNull(encryptionKid, "encryptKid");
    Objects.requireNonNull(inFile, "input");
    Objects.requireNonNull(outFile, "output");
    var timer = begin("signThenEncryptFile");
    try {
      var result = serviceFactory.combinedOperations().signThenEncryptFile(
          signingKid, encryptionKid, inFile, outFile);
      if (timer != null) timer.stopWithThroughput(inFile);
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Adds a serialization choice, forwarded without a null check, under the same
   * signThenEncryptFile metric name.
   */
  public SignEncryptResult signThenEncryptFileCompact(String signingKid, String encryptionKid, Path inFile, Path outFile,
      JwsSerialization serialization) throws AnkaSecureSdkException {
    Objects.requireNonNull(signingKid, "signKid");
    Objects.requireNonNull(encryptionKid, "encryptKid");
    Objects.requireNonNull(inFile, "input");
    Objects.requireNonNull(outFile, "output");
    var timer = begin("signThenEncryptFile");
    try {
      var result = serviceFactory.combinedOperations().signThenEncryptFile(
          signingKid, encryptionKid, inFile, outFile, serialization);
      if (timer != null) timer.stopWithThroughput(inFile);
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * recipientKid is optional here too; only the two paths are checked.
   */
  public DecryptVerifyResult decryptThenVerifyFileCompact(String recipientKid, Path inFile, Path outFile) throws AnkaSecureSdkException {
    Objects.requireNonNull(inFile, "input");
    Objects.requireNonNull(outFile, "output");
    var timer = begin("decryptThenVerifyFile");
    try {
      var result = serviceFactory.combinedOperations().decryptThenVerifyFile(recipientKid, inFile, outFile);
      if (timer != null) timer.stopWithThroughput(outFile); // Throughput relative to output content size
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Streaming sign-then-encrypt has no serialization overload; throughput comes from inFile.
   */
  public SignEncryptResult signThenEncryptFileStream(String signingKid, String encryptionKid, Path inFile, Path outFile)
      throws AnkaSecureSdkException {
    Objects.requireNonNull(signingKid, "signKid");
    Objects.requireNonNull(encryptionKid, "encryptKid");
    Objects.requireNonNull(inFile, "input");
    Objects.requireNonNull(outFile, "output");
    var timer = begin("signThenEncryptFileStream");
    try {
      var result = serviceFactory.combinedOperations().signThenEncryptFileStream(
          signingKid, encryptionKid, inFile, outFile);
      if (timer != null) timer.stopWithThroughput(inFile);
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * recipientKid is optional; this is the streaming counterpart of decryptThenVerifyFileCompact.
   */
  public DecryptVerifyResult decryptThenVerifyFileStream(String recipientKid, Path inFile, Path outFile) throws AnkaSecureSdkException {
    Objects.requireNonNull(inFile, "input");
    Objects.requireNonNull(outFile, "output");
    var timer = begin("decryptThenVerifyFileStream");
    try {
      var result = serviceFactory.combinedOperations().decryptThenVerifyFileStream(recipientKid, inFile, outFile);
      // Unlike the compact variant, the streaming decrypt-verify measures throughput against the
      // encrypted inFile, so the two variants report rates over different byte counts for the same
      // data.
      if (timer != null) timer.stopWithThroughput(inFile);
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }
}
