/*
 * Exposes the service's list of supported algorithms, either complete or narrowed by a filter, by
 * delegating to the key service from the injected factory. Each call first checks the token source
 * and opens an optional timer through begin. It stops the timer only after a successful fetch, so
 * a thrown AnkaSecureSdkException passes out unchanged and the timer is never stopped.
 */
package co.alvovio.ankasecure.sdk.operations;

import co.alvovio.ankasecure.sdk.auth.TokenSource;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.model.AlgorithmFilter;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

/**
 * Algorithm catalog query operations.
 * Provides access to the list of supported cryptographic algorithms.
 */
public final class AlgorithmCatalogOperations {

  private final InternalServiceFactory serviceFactory;
  private final TokenSource tokenSource;
  private final BooleanSupplier timingMetricsEnabled;
  private final Logger userLogger;

  public AlgorithmCatalogOperations(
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
   * The token lookup runs before TimingMetrics.start, so a token failure throws before any timer
   * exists and the lookup time is not counted in the measurement.
   */
  private TimingMetrics.Timer begin(String operation) throws AnkaSecureSdkException {
    // Query the token source so a missing token fails before the call.
    tokenSource.accessToken();
    return TimingMetrics.start(operation, userLogger, timingMetricsEnabled.getAsBoolean());
  }

  public List<AlgorithmInfo> getSupportedAlgorithms() throws AnkaSecureSdkException {
    var timer = begin("getSupportedAlgorithms");
    try {
      List<AlgorithmInfo> result = serviceFactory.keys().getSupportedAlgorithms();
      // The timer may be null, so stopping is guarded; both overloads record under the same
      // operation name, getSupportedAlgorithms.
      if (timer != null) timer.stop();
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  public List<AlgorithmInfo> getSupportedAlgorithms(AlgorithmFilter filter) throws AnkaSecureSdkException {
    // A null filter is rejected even before the token check; callers who want every algorithm use
    // the no-argument overload instead.
    java.util.Objects.requireNonNull(filter, "filter");
    var timer = begin("getSupportedAlgorithms");
    try {
      List<AlgorithmInfo> result = serviceFactory.keys().getSupportedAlgorithms(filter);
      if (timer != null) timer.stop();
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }
}
