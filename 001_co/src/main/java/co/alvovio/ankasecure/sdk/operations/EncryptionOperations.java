package co.alvovio.ankasecure.sdk.operations;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.service.CryptoService;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;

import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;

import unnamed.OpenApiClient;

/**
 * Entry points for byte and file encryption. Each method checks its arguments, times the call when
 * metrics are enabled, and delegates to crypto().
 */
public final class EncryptionOperations {

  private final InternalServiceFactory serviceFactory;
  private final OpenApiClient openApiClient;
  private final Logger userLogger;

  public EncryptionOperations(
      InternalServiceFactory svc,
      OpenApiClient openApiClient,
      Logger userLogger) {
    this.serviceFactory = Objects.requireNonNull(svc, "svc");
    this.openApiClient = Objects.requireNonNull(openApiClient, "openApiClient");
    this.userLogger = Objects.requireNonNull(userLogger, "userLogger");
  }

  public EncryptResult encrypt(String kid, byte[] plaintextBytes) throws AnkaSecureSdkException {
    Objects.requireNonNull(kid, "kid");
    Objects.requireNonNull(plaintextBytes, "plaintext");
    // start may return null when timing is off, so every stop below is guarded. A failed call
    // skips the stop.
    var t = TimingMetrics.start("encrypt", userLogger, openApiClient.isTimingMetricsEnabled());
    try {
      EncryptResult result = serviceFactory.crypto().encryptBytes(kid, plaintextBytes);
      if (t != null) {
        t.stop();
      }
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  public EncryptResult encryptFileCompact(String kid, Path in, Path out) throws AnkaSecureSdkException {
    Objects.requireNonNull(kid, "kid");
    Objects.requireNonNull(in, "input");
    Objects.requireNonNull(out, "output");
    var t = TimingMetrics.start("encryptFile", userLogger, openApiClient.isTimingMetricsEnabled());
    try {
      EncryptResult result = serviceFactory.crypto().encryptFile(kid, in, out);
      if (t != null) {
        // Encryption throughput is measured on the plaintext input file.
        t.stopWithThroughput(in);
      }
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  public EncryptResult encryptFileStream(String kid, Path in, Path out) throws AnkaSecureSdkException {
    Objects.requireNonNull(kid, "kid");
    Objects.requireNonNull(in, "input");
    Objects.requireNonNull(out, "output");
    var t = TimingMetrics.start("encryptFileStream", userLogger, openApiClient.isTimingMetricsEnabled());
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

  public DecryptResult decrypt(String jwe) throws AnkaSecureSdkException {
    // The exception message is "ciphertextJwe", not the parameter name.
    Objects.requireNonNull(jwe, "ciphertextJwe");
    var t = TimingMetrics.start("decrypt", userLogger, openApiClient.isTimingMetricsEnabled());
    try {
      // The service returns a holder, and its data and metadata are repacked into the public
      // DecryptResult.
      CryptoService.DecryptBytesHolder holder = serviceFactory.crypto().decryptBytes(jwe);
      DecryptResult result = DecryptResult.builder()
          .decryptedData(holder.decryptedData())
          .meta(holder.meta())
          .build();
      // The timer is stopped after the result is built, so builder time is included in the
      // measurement.
      if (t != null) {
        t.stop();
      }
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  public DecryptResultMetadata decryptFileCompact(Path in, Path out) throws AnkaSecureSdkException {
    Objects.requireNonNull(in, "input");
    Objects.requireNonNull(out, "output");
    var t = TimingMetrics.start("decryptFile", userLogger, openApiClient.isTimingMetricsEnabled());
    try {
      DecryptResultMetadata result = serviceFactory.crypto().decryptFile(in, out);
      if (t != null) {
        // Throughput is measured on out, the plaintext. Encryption and decryption therefore both
        // report plaintext size.
        t.stopWithThroughput(out);
      }
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  public DecryptResultMetadata decryptFileStream(Path in, Path out) throws AnkaSecureSdkException {
    Objects.requireNonNull(in, "input");
    Objects.requireNonNull(out, "output");
    var t = TimingMetrics.start("decryptFileStream", userLogger, openApiClient.isTimingMetricsEnabled());
    try {
      DecryptResultMetadata result = serviceFactory.crypto().decryptFileStream(in, out);
      if (t != null) {
        t.stopWithThroughput(out);
      }
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }
}
