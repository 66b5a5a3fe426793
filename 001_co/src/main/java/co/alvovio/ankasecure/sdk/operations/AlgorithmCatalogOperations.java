package co.alvovio.ankasecure.sdk.operations;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.model.AlgorithmFilter;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

import unnamed.OpenApiClient;

/**
 * Algorithm catalog query operations.
 * Provides access to the list of supported cryptographic algorithms.
 */
public final class AlgorithmCatalogOperations {

  private final InternalServiceFactory serviceFactory;
  private final OpenApiClient openApiClient;
  private final Logger userLogger;

  /**
   * All three dependencies are required. A null one throws NullPointerException naming the
   * parameter.
   */
  public AlgorithmCatalogOperations(
      InternalServiceFactory svc,
      OpenApiClient openApiClient,
      Logger userLogger) {
    this.serviceFactory = Objects.requireNonNull(svc, "svc");
    this.openApiClient = Objects.requireNonNull(openApiClient, "openApiClient");
    this.userLogger = Objects.requireNonNull(userLogger, "userLogger");
  }

  public List<AlgorithmInfo> getSupportedAlgorithms() throws AnkaSecureSdkException {
    // start may return null when timing is off, which is why the stop is guarded. The timer is
    // stopped only when the call succeeds.
    var timer = TimingMetrics.start("getSupportedAlgorithms", userLogger, openApiClient.isTimingMetricsEnabled());
    try {
      List<AlgorithmInfo> result = serviceFactory.keys().getSupportedAlgorithms();
      if (timer != null) timer.stop();
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }

  public List<AlgorithmInfo> getSupportedAlgorithms(AlgorithmFilter filter) throws AnkaSecureSdkException {
    // A null filter is rejected before timing starts. Use the no-argument overload for the full
    // list.
    java.util.Objects.requireNonNull(filter, "filter");
    var timer = TimingMetrics.start("getSupportedAlgorithms", userLogger, openApiClient.isTimingMetricsEnabled());
    try {
      List<AlgorithmInfo> result = serviceFactory.keys().getSupportedAlgorithms(filter);
      if (timer != null) timer.stop();
      return result;
    } catch (AnkaSecureSdkException e) {
      throw e;
    }
  }
}
