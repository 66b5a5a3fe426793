/*
 * Exposes encryption and decryption by key id for byte arrays and files, in compact and streaming
 * forms, by delegating to the factory's crypto service. Each method validates its required
 * arguments, then checks the token and opens an optional timer through begin. It stops the timer
 * after the service returns; exceptions pass through unchanged without stopping it.
 */
package co.alvovio.ankasecure.sdk.operations;

import co.alvovio.ankasecure.sdk.auth.TokenSource;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.service.CryptoService;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

/**
 * Holds the factory, token source, metrics switch and logger shared by every call; all fields are
 * final, so instances keep no per-call state.
 */
public final class EncryptionOperations {

  private final InternalServiceFactory serviceFactory;
  private final TokenSource tokenSource;
  private final BooleanSupplier timingMetricsEnabled;
  private final Logger userLogger;

  public EncryptionOperations(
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
   * The token lookup comes before the timer starts, so the lookup time is excluded and a failure
   * opens no timer.
   */
  private TimingMetrics.Timer begin(String operation) throws AnkaSecureSdkException {
    // Query the token source so a missing token fails before the call.
    tokenSource.accessToken();
    return TimingMetrics.start(operation, userLogger, timingMetricsEnabled.getAsBoolean());
  }

  public EncryptResult encrypt(String kid, byte[] plaintextBytes) throws AnkaSecureSdkException {
    Objects.requireNonNull(kid, "kid");
    Objects.requireNonNull(plaintextBytes, "plaintext");
    var t = begin("encrypt");
    try {
      EncryptResult result = serviceFactory.crypto().encryptBytes(kid, plaintextBytes);
      // The guard allows begin to return no timer.
      if (t != null) {
        t.stop();
      }
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Encryption throughput is measured against the plaintext input file.
   */
  public EncryptResult encryptFileCompact(String kid, Path in, Path out) throws AnkaSecureSdkException {
    Objects.requireNonNull(kid, "kid");
    Objects.requireNonNull(in, "input");
    Objects.requireNonNull(out, "output");
    var t = begin("encryptFile");
    try {
      EncryptResult result = serviceFactory.crypto().encryptFile(kid, in, out);
      if (t != null) {
        t.stopWithThroughput(in);
      }
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Streaming counterpart of encryptFileCompact, timed under its own name, encryptFileStream.
   */
  public EncryptResult encryptFileStream(String kid, Path in, Path out) throws AnkaSecureSdkException {
    Objects.requireNonNull(kid, "kid");
    Objects.requireNonNull(in, "input");
    Objects.requireNonNull(out, "output");
    var t = begin("encryptFileStream");
    try {
      EncryptResult result = serviceFactory.crypto().encryptFileStream(kid, in, out);
      if (t != null) {
        t.stopWithThroughput(in);
      }
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * recipientKid is not null-checked, so the service receives it as given; only the JWE is
   * required.
   */
  public DecryptResult decrypt(String recipientKid, String jwe) throws AnkaSecureSdkException {
    Objects.requireNonNull(jwe, "ciphertextJwe");
    var t = begin("decrypt");
    try {
      CryptoService.DecryptBytesHolder holder = serviceFactory.crypto().decryptBytes(recipientKid, jwe);
      // Repackages the service's holder into the public DecryptResult, carrying the plaintext
      // bytes and the metadata; the builder runs before the timer stops, so it counts toward the
      // timing.
      DecryptResult result = DecryptResult.builder()
          .decryptedData(holder.decryptedData())
          .meta(holder.meta())
          .build();
      if (t != null) {
        t.stop();
      }
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Returns only metadata, because the plaintext goes to out; throughput is measured against out,
   * the decrypted file, not the ciphertext.
   */
  public DecryptResultMetadata decryptFileCompact(String recipientKid, Path in, Path out) throws AnkaSecureSdkException {
    Objects.requireNonNull(in, "input");
    Objects.requireNonNull(out, "output");
    var t = begin("decryptFile");
    try {
      DecryptResultMetadata result = serviceFactory.crypto().decryptFile(recipientKid, in, out);
      if (t != null) {
        t.stopWithThroughput(out);
      }
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Like the compact form, streaming decrypt measures throughput on the output file, unlike the
   * streaming decrypt-verify in CombinedOperations, which uses the input.
   */
  public DecryptResultMetadata decryptFileStream(String recipientKid, Path in, Path out) throws AnkaSecureSdkException {
    Objects.requireNonNull(in, "input");
    Objects.requireNonNull(out, "output");
    var t = begin("decryptFileStream");
    try {
      DecryptResultMetadata result = serviceFactory.crypto().decryptFileStream(recipientKid, in, out);
      if (t != null) {
        t.stopWithThroughput(out);
      }
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }
}
