package co.alvovio.ankasecure.sdk.operations;

import co.alvovio.ankasecure.sdk.auth.TokenSource;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.model.MigrationWorkflowResult;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;

import java.io.File;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

/**
 * Facade for auxiliary operations such as PKCS#7 analysis/conversion and
 * migration workflow orchestration.
 */
public final class UtilityOperations {
    private final InternalServiceFactory serviceFactory;
    private final TokenSource tokenSource;
    private final BooleanSupplier timingMetricsEnabled;
    private final Logger logger;

    /**
     * A null for any argument throws NullPointerException here, so the operations can use the
     * fields without checks.
     */
    public UtilityOperations(
        InternalServiceFactory svc,
        TokenSource tokenSource,
        BooleanSupplier timingMetricsEnabled,
        Logger userLogger
    ) {
        this.serviceFactory = Objects.requireNonNull(svc, "svc");
        this.tokenSource = Objects.requireNonNull(tokenSource, "tokenSource");
        this.timingMetricsEnabled = Objects.requireNonNull(timingMetricsEnabled, "timingMetricsEnabled");
        this.logger = Objects.requireNonNull(userLogger, "userLogger");
    }

    private TimingMetrics.Timer begin(String operation) throws AnkaSecureSdkException {
        // Query the token source so a missing token fails before the call.
        tokenSource.accessToken();
        return TimingMetrics.start(operation, logger, timingMetricsEnabled.getAsBoolean());
    }

    /**
     * Performs PKCS#7 signature analysis.
     *
     * @param request the PKCS#7 analysis request
     * @return analysis results
     */
    public Pkcs7AnalysisResponse analyzePkcs7(Pkcs7AnalysisRequest request) throws AnkaSecureSdkException {
        // Every operation in this class is delegated to the migration service.
        Objects.requireNonNull(request, "request");

        // Timer is null when timing metrics are disabled
        TimingMetrics.Timer timer = begin("analyzePkcs7");
        try {
            var result = serviceFactory.migration().analyzePkcs7(request);
            if (timer != null) {
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            // Re-throw SDK exceptions as-is
            throw e;
        }
    }

    /**
     * Performs PKCS#7 signature analysis using streaming upload.
     *
     * @param content PKCS#7 file content
     * @return analysis results
     */
    public Pkcs7AnalysisResponse analyzePkcs7Stream(
        File content
    ) throws AnkaSecureSdkException {
        // The null-check message reads "file", not "content".
        Objects.requireNonNull(content, "file");

        // Timer is null when timing metrics are disabled
        TimingMetrics.Timer timer = begin("analyzePkcs7Stream");
        try {
            // content is passed as a File, with no conversion to a Path or a stream here.
            var result = serviceFactory.migration().analyzePkcs7Stream(content);
            if (timer != null) {
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            // Re-throw SDK exceptions as-is
            throw e;
        }
    }

    /**
     * Converts PKCS#7/CMS signatures to JOSE format.
     *
     * @param request the PKCS#7 conversion request
     * @return conversion result
     */
    public Pkcs7ConversionResponse convertPkcs7ToJose(Pkcs7ConversionRequest request) throws AnkaSecureSdkException {
        Objects.requireNonNull(request, "request");

        // Timer is null when timing metrics are disabled
        TimingMetrics.Timer timer = begin("convertPkcs7ToJose");
        try {
            var result = serviceFactory.migration().convertPkcs7ToJose(request);
            if (timer != null) {
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            // Re-throw SDK exceptions as-is
            throw e;
        }
    }

    /**
     * Converts PKCS#7/CMS signatures to JOSE format using streaming upload.
     *
     * @param metadata conversion request metadata
     * @param pkcs7File PKCS#7 file content
     * @param jwsOutputFile output file where the result will be written
     * @return output file where the result was written
     */
    public File convertPkcs7ToJoseStream(
        Pkcs7ConversionStreamRequest metadata, 
        File pkcs7File,
        File jwsOutputFile
    ) throws AnkaSecureSdkException {
        Objects.requireNonNull(metadata, "metadata");
        // The null-check messages read "inputFile" and "outputFile".
        Objects.requireNonNull(pkcs7File, "inputFile");
        Objects.requireNonNull(jwsOutputFile, "outputFile");

        // Timer is null when timing metrics are disabled
        TimingMetrics.Timer timer = begin("convertPkcs7ToJoseStream");
        try {
            // The returned File is whatever the migration service gives back. It is not compared
            // with jwsOutputFile here.
            var result = serviceFactory.migration().convertPkcs7ToJoseStream(metadata, pkcs7File, jwsOutputFile);
            if (timer != null) {
                // Throughput is based on the size of the PKCS#7 input, converted to a Path because
                // the timer takes a Path.
                timer.stopWithThroughput(pkcs7File.toPath());
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            // Re-throw SDK exceptions as-is
            throw e;
        }
    }

    /**
     * Performs the migration workflow for a PKCS#7 file.
     *
     * @param pkcs7File input PKCS#7 file
     * @param conversionRequest conversion request metadata
     * @param outputFile output file for the conversion result
     * @return workflow result
     */
    public MigrationWorkflowResult performMigrationWorkflow(
        File pkcs7File,
        Pkcs7ConversionStreamRequest conversionRequest,
        File outputFile
    ) throws AnkaSecureSdkException {
        Objects.requireNonNull(pkcs7File, "pkcs7File");
        Objects.requireNonNull(conversionRequest, "conversionRequest");
        Objects.requireNonNull(outputFile, "outputFile");

        // The timer is null when timing metrics are disabled. Like the rest of this class, only a
        // successful run is timed.
        TimingMetrics.Timer timer = begin("performMigrationWorkflow");
        try {
            // The workflow runs as a single migration-service call. This facade does not order or
            // retry its steps.
            var result = serviceFactory.migration().performMigrationWorkflow(pkcs7File, conversionRequest, outputFile);
            if (timer != null) {
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            // Re-throw SDK exceptions as-is
            throw e;
        }
    }
}
