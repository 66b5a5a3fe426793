/*
 * Exposes key listing, either paged or complete, and metadata lookup by key id, delegating to the
 * factory's key service. Each call checks the token and opens an optional timer through begin,
 * then stops the timer after the service returns. An AnkaSecureSdkException passes through with
 * the timer left unstopped.
 */
package co.alvovio.ankasecure.sdk.operations;

import co.alvovio.ankasecure.sdk.auth.TokenSource;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.model.KeyFilters;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.KeyPage;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

/**
 * Key discovery and metadata operations.
 */
public final class KeyManagementOperations {

  private final InternalServiceFactory serviceFactory;
  private final TokenSource tokenSource;
  private final BooleanSupplier timingMetricsEnabled;
  private final Logger userLogger;

  public KeyManagementOperations(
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
   * The token lookup precedes the timer start, which keeps it out of the measured time and opens
   * no timer on failure.
   */
  private TimingMetrics.Timer begin(String operation) throws AnkaSecureSdkException {
    // Query the token source so a missing token fails before the call.
    tokenSource.accessToken();
    return TimingMetrics.start(operation, userLogger, timingMetricsEnabled.getAsBoolean());
  }

  /**
   * filters, page and size go to the service unchecked; null filters and zero or negative values
   * are not rejected here.
   */
  public KeyPage listKeys(KeyFilters filters, int page, int size) throws AnkaSecureSdkException {
    var t = begin("listKeys");
    try {
      KeyPage result = serviceFactory.keys().listKeys(filters, page, size);
      if (t != null) {
        t.stop();
      }
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Returns the full list rather than one page; the timer covers the whole fetch.
   */
  public List<KeyMetadata> listAllKeys(KeyFilters filters) throws AnkaSecureSdkException {
    var t = begin("listAllKeys");
    try {
      List<KeyMetadata> result = serviceFactory.keys().listAllKeys(filters);
      if (t != null) {
        t.stop();
      }
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  /**
   * Only kid is checked; a null id fails with a NullPointerException before the token check or any
   * timing.
   */
  public KeyMetadata getKeyMetadata(String kid) throws AnkaSecureSdkException {
    Objects.requireNonNull(kid, "kid");
    var t = begin("getKeyMetadata");
    try {
      KeyMetadata meta = serviceFactory.keys().getKeyMetadata(kid);
      if (t != null) {
        t.stop();
      }
      return meta;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }
}
