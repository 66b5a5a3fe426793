package co.alvovio.ankasecure.core.cli.util;

import co.alvovio.ankasecure.cli.common.interactive.InputReader;
import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.DestinationExistsException;
import co.alvovio.ankasecure.sdk.exception.LocalFileException;
import co.alvovio.ankasecure.sdk.exception.SdkErrorCode;
import co.alvovio.ankasecure.sdk.exception.StreamIntegrityException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Maps SDK exceptions to clean, user-friendly messages and handles automatic retry logic.
 * <p>
 * Debug information (HTTP status, response bodies) is only shown when
 * dev.log.level=DEBUG or debug.mode=true is configured.
 */
public class SdkErrorHandler {

  // Retry configuration for transient errors
  private static final int MAX_RETRIES = 3;
  private static final long INITIAL_DELAY_MS = 1000; // 1 second
  private static final double BACKOFF_MULTIPLIER = 2.0;
  private static final long MAX_RETRY_AFTER_MS = 30_000; // 30 seconds
  private static final String SERIALIZATION_INCOMPATIBLE_CODE =
      "SERIALIZATION_INCOMPATIBLE_WITH_TIMESTAMP";
  private static final String SERIALIZATION_INCOMPATIBLE_TYPE =
      "serialization-incompatible-with-timestamp";
  private static final ObjectMapper PROBLEM_READER = new ObjectMapper();

  // RFC 9457 `type` values that mark an encrypted input file. Currently empty.
  static final Set<String> ENCRYPTED_INPUT_PROBLEM_TYPES = Set.of();

  /**
   * Each category's attempt budget comes from getMaxRetries, and its retry style from
   * shouldAutomaticRetry or shouldPromptRetry. A new constant must be added to the getMaxRetries
   * switch or the class will not compile.
   */
  public enum ErrorCategory {
    TRANSIENT_SERVER_ERROR,   // 502, 503, 504 - can retry automatically
    TRANSIENT_NETWORK_ERROR,  // IOException, timeout - can retry automatically
    LOCAL_FILE_ERROR,         // Local file validation - show once, no retry
    ENCRYPTED_FILE_DETECTED,  // File is already encrypted - show once, no retry
    LICENSE_ERROR,            // 402 Payment Required - license expired/invalid, show once, no retry
    AUTH_ERROR,               // 401 - authentication failed, exit immediately
    FORBIDDEN,                // 403 - insufficient permissions, exit immediately
    NOT_FOUND,                // 404 - resource not found, exit immediately
    CLIENT_ERROR,             // 400, 422 - invalid input
    SERVER_ERROR,             // Other 5xx - prompt for retry
    UNKNOWN_ERROR             // Unclassified - prompt for retry
  }

  /**
   * On success, result holds the value and lastException and category are null; on failure, result
   * is null. A non-SDK exception yields a null lastException with category UNKNOWN_ERROR.
   * attemptsMade counts every call of the operation, including the failing one.
   */
  public record RetryResult<T>(
      boolean success,
      T result,
      AnkaSecureSdkException lastException,
      int attemptsMade,
      ErrorCategory category) {

    public boolean failed() {
      return !success;
    }
  }

  /**
   * Error context for building user-friendly messages.
   */
  record ErrorContext(
      String operation,      // e.g., "parsing", "encryption", "decryption"
      String kid,           // Key id (if applicable)
      String jobId,         // Job id (if applicable)
      int httpStatus,
      String responseBody,
      String message) {}

  /**
   * Execute an operation with automatic retry for transient errors.
   *
   * @param operation       the operation to execute
   * @param operationName   human-readable operation name
   * @param inputReader     for prompting user on non-transient errors
   * @param properties      for checking debug mode
   * @return RetryResult with success status, result, and error details
   */
  public static <T> RetryResult<T> executeWithRetry(
      Supplier<T> operation,
      String operationName,
      InputReader inputReader,
      Properties properties) {

    boolean debugMode = isDebugEnabled(properties);
    int attempt = 0;
    AnkaSecureSdkException lastException = null;

    // Every exit is a return; continue runs the operation again with attempt incremented. For
    // example, three 503s in a row give attempts 1, 2 and 3, then the final error.
    while (true) {
      attempt++;

      try {
        T result = operation.get();
        return new RetryResult<>(true, result, null, attempt, null);

      } catch (AnkaSecureSdkException ex) {
        lastException = ex;
        ErrorCategory category = classify(ex);
        ErrorContext context = buildContext(operationName, ex);

        // Display debug info if enabled
        if (debugMode) {
          // Debug details print on every failed attempt, before that attempt's guidance or retry
          // message.
          displayDebugInfo(context);
        }

        // Handle encrypted file detection with special guidance
        if (category == ErrorCategory.ENCRYPTED_FILE_DETECTED) {
          // Encrypted-input and license failures return before the retry budget is consulted, so
          // their guidance is shown once and they are never retried or prompted.
          displayEncryptedFileGuidance(context);
          return new RetryResult<>(false, null, ex, attempt, category);
        }

        // Handle license errors with special guidance
        if (category == ErrorCategory.LICENSE_ERROR) {
          displayLicenseError(context);
          return new RetryResult<>(false, null, ex, attempt, category);
        }

        int maxRetries = getMaxRetries(category);
        // attempt is 1-based, so a budget of 1 ends on the first failure. CLIENT_ERROR has budget
        // 1 and reaches the final error here, never the prompt below. SERVER_ERROR and
        // UNKNOWN_ERROR, with budget 2, get one prompt.
        boolean canRetry = attempt < maxRetries;

        // No retries left - show final error and exit
        if (!canRetry) {
          displayFinalError(category, context);
          return new RetryResult<>(false, null, ex, attempt, category);
        }

        // Handle retryable errors (transient)
        if (shouldAutomaticRetry(category)) {
          // The delay depends on the attempt that just failed and on this exception's Retry-After.
          // For example, attempt 1 with no hint sleeps 1000 ms.
          long delay = resolveDelay(attempt, ex);
          displayRetryMessage(category, context, attempt, maxRetries, delay);
          sleep(delay);
          continue;
        }

        // Ask the user whether to retry non-transient errors
        if (shouldPromptRetry(category)) {
          displayError(category, context);
          // confirm may return null. Only an explicit true retries; null or false ends with a
          // failed result. The number shown is the attempt that would run next.
          Boolean retry = inputReader.confirm(
              "Would you like to try again? (attempt " + (attempt + 1) + "/" + maxRetries + ")",
              false);

          if (retry != null && retry) {
            continue; // User wants to retry
          } else {
            return new RetryResult<>(false, null, ex, attempt, category);
          }
        } else {
          // Show error once and give up
          displayFinalError(category, context);
          return new RetryResult<>(false, null, ex, attempt, category);
        }

      } catch (Exception ex) {
        // Unexpected exception (non-AnkaSecureSdkException)
        String msg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
        // Any other exception, including a runtime exception thrown by the operation, is reported
        // once and never retried. The result then carries no exception.
        TerminalUtils.printStatus("Unexpected error: " + msg, TerminalUtils.StatusIcon.ERROR);
        return new RetryResult<>(false, null, null, attempt, ErrorCategory.UNKNOWN_ERROR);
      }
    }
  }

  /**
   * Extracts user-friendly message without displaying it.
   * Use this for collecting error messages to display once at the end.
   *
   * @param e the exception
   * @return clean user-friendly error message
   */
  public static String extractMessage(Exception e) {
    // These two are checked before the generic SDK branch so that their dedicated messages are
    // used.
    if (e instanceof StreamIntegrityException sie) {
      return streamIntegrityMessage(sie);
    }
    if (e instanceof DestinationExistsException dee) {
      return destinationExistsMessage(dee);
    }
    if (e instanceof AnkaSecureSdkException sdkEx) {
      // Server-rejected timestamp serialization gets its own actionable message.
      if (isSerializationIncompatibleWithTimestamp(sdkEx)) {
        return serializationIncompatibleMessage();
      }
      ErrorCategory category = classify(sdkEx);
      // The operation field is not read by any message builder, so this fixed name has no effect
      // on the text.
      ErrorContext context = buildContext("operation", sdkEx);
      return getCleanMessage(category, context);
    }
    // A wrapped failure is found by walking the cause chain, and the first recognised exception
    // decides the message. If none matches, the outer exception's own message is used, or "Unknown
    // error" when it has none.
    Throwable cause = e.getCause();
    while (cause != null) {
      if (cause instanceof StreamIntegrityException sie) {
        return streamIntegrityMessage(sie);
      }
      if (cause instanceof DestinationExistsException dee) {
        return destinationExistsMessage(dee);
      }
      if (cause instanceof AnkaSecureSdkException sdkEx) {
        if (isSerializationIncompatibleWithTimestamp(sdkEx)) {
          return serializationIncompatibleMessage();
        }
        ErrorCategory category = classify(sdkEx);
        ErrorContext context = buildContext("operation", sdkEx);
        return getCleanMessage(category, context);
      }
      cause = cause.getCause();
    }
    return e.getMessage() != null ? e.getMessage() : "Unknown error";
  }

  /**
   * Orientation for a PKCS#7 -> JOSE conversion refused by the Capability Grant resolver.
   * A 403 whose detail does not name the grant resolver gets no hint, and neither does
   * any other status.
   *
   * @param ex the failure
   * @return the orientation to print, or empty when this is not a grant-resolver denial
   */
  public static Optional<String> pkcs7ConversionGrantHint(AnkaSecureSdkException ex) {
    // Only a 403 can get this hint. The body must be a problem document whose string detail starts
    // with GRANT_RESOLVER_DETAIL_PREFIX; a non-JSON body gives no hint.
    if (ex == null || ex.getHttpStatus() != 403) {
      return Optional.empty();
    }
    String detail = problemMember(ex.getResponseBody(), "detail");
    if (detail == null || !detail.startsWith(GRANT_RESOLVER_DETAIL_PREFIX)) {
      return Optional.empty();
    }
    return Optional.of("The conversion was refused by the Capability Grant (or key lifecycle) gate."
        + " The calling actor also needs a Capability Grant per key, or the conversion is refused"
        + " 403 before any key is resolved: REENCRYPT over [decrypting key, recipient] for every"
        + " recipient, the decrypting key's own pair included, and RESIGN over each signer's own"
        + " pair. A REENCRYPT or RESIGN grant is requested with exactly two assetKids and covers any"
        + " request whose kids it contains. An in-place pair names the kid twice: a single recipient"
        + " needs REENCRYPT [decrypting key, decrypting key], each signer RESIGN [signer, signer];"
        + " N recipients need a pair grant [decrypting key, recipient] to each other recipient. There"
        + " is no wildcard REENCRYPT or RESIGN grant. ENCRYPT, DECRYPT and SIGN grants do not"
        + " authorize a conversion. A tenant administrator creates the grants; this CLI does not."
        + " Every key it uses must also be active.");
  }

  /**
   * Server-rejected embedded timestamp cannot travel a compact serialization.
   *
   * @param ex the SDK failure
   * @return true when this exception carries the typed compact incompatibility
   */
  public static boolean isSerializationIncompatibleWithTimestamp(AnkaSecureSdkException ex) {
    // Only a 400 qualifies. This is a substring match on the body or on the exception message, not
    // a parse, so it works whether or not the body is a problem document.
    if (ex == null || ex.getHttpStatus() != 400) {
      return false;
    }
    return marksSerializationIncompatibility(ex.getResponseBody())
        || marksSerializationIncompatibility(ex.getMessage());
  }

  private static boolean marksSerializationIncompatibility(String text) {
    return text != null
        && (text.contains(SERIALIZATION_INCOMPATIBLE_CODE)
            || text.contains(SERIALIZATION_INCOMPATIBLE_TYPE));
  }

  /**
   * The actionable message for the typed compact incompatibility.
   *
   * @return the operator-facing message
   */
  public static String serializationIncompatibleMessage() {
    return "This tenant requires a qualified timestamp on signatures, and the compact"
        + " serialization cannot carry it. Re-run with --serialization json, or omit"
        + " --serialization to let the server choose the standards-correct format.";
  }

  /**
   * Operator-facing rendering of a fail-closed outcome. The verdict is always surfaced;
   * the correlation id is appended only when present.
   *
   * @param ex the stream-integrity failure
   * @return the operator-facing message
   */
  public static String streamIntegrityMessage(StreamIntegrityException ex) {
    // A null or blank verdict is shown as UNKNOWN, so the message always names a verdict.
    String verdict =
        ex.getVerdict() != null && !ex.getVerdict().isBlank()
            ? ex.getVerdict()
            : "UNKNOWN";
    StringBuilder msg =
        new StringBuilder(
            "Integrity could not be verified — the output was discarded (verdict: "
                + verdict
                + "). No file was written.");
    String correlationId = ex.getCorrelationId();
    if (correlationId != null && !correlationId.isBlank()) {
      msg.append(" Correlation ID: ").append(correlationId).append('.');
    }
    return msg.toString();
  }

  /**
   * Operator-facing rendering of a refusal to overwrite an existing output file. Names the
   * existing destination and points at {@code --force} as the explicit opt-in.
   *
   * @param ex the destination-exists refusal
   * @return the operator-facing message
   */
  public static String destinationExistsMessage(DestinationExistsException ex) {
    Path destination = ex.getDestination();
    // destination may be null; the message then names "the output path" instead.
    String where = destination != null ? destination.toString() : "the output path";
    return "File already exists: " + where + ". Use --force to overwrite existing files.";
  }

  private static String getCleanMessage(ErrorCategory category, ErrorContext context) {
    // Special case for productized messages
    if (category == ErrorCategory.LICENSE_ERROR) {
      return formatLicenseErrorMessage(context);
    }
    return getUserMessage(category, context);
  }

  static String selectLicenseSentence(String responseBody) {
    // The checks are case-sensitive and run in this order. "Trial expired" must come before
    // "expired" because it contains it. A body with both "expired" and "invalid" gets the expired
    // sentence, and "usage limit" is only reached when neither word appears.
    if (responseBody == null || responseBody.isEmpty()) {
      return "Your license has expired or is invalid.";
    }
    if (responseBody.contains("Trial expired")) {
      return "Trial license has expired.";
    }
    if (responseBody.contains("expired")) {
      return "License has expired.";
    }
    if (responseBody.contains("invalid")) {
      return "License is invalid.";
    }
    if (responseBody.contains("usage limit")) {
      return "License usage limit exceeded.";
    }
    return "Your license has expired or is invalid.";
  }

  /**
   * Gives the same guidance as displayLicenseError, returned as text for callers that collect
   * messages instead of printing them.
   */
  static String formatLicenseErrorMessage(ErrorContext context) {
    StringBuilder msg = new StringBuilder();

    // Extract license type or reason from response body if available
    msg.append(selectLicenseSentence(context.responseBody())).append("\n\n");

    msg.append("What to do:\n");
    msg.append("  1. Contact Example Corp to renew or upgrade your license\n");
    msg.append("  2. Email: support@vendor.example\n");
    msg.append("  3. Visit: https://vendor.example/license\n\n");
    msg.append("Note: Authentication continues to work, but cryptographic ");
    msg.append("operations require a valid license.");

    return msg.toString();
  }

  public static ErrorCategory classifyError(AnkaSecureSdkException ex) {
    return classify(ex);
  }

  /**
   * The first matching check wins, so order matters. A MALFORMED_JOSE_INPUT code makes even a
   * LocalFileException a CLIENT_ERROR. 402 wins over encryption keywords. The encrypted check must
   * come before the 400/422 client check. IO and TIMEOUT codes outrank the 401, 403, 404, 400 and
   * 422 statuses.
   */
  private static ErrorCategory classify(AnkaSecureSdkException ex) {
    int status = ex.getHttpStatus();
    String message = ex.getMessage();
    String body = ex.getResponseBody();

    // Local input rejection (encoding pipeline): a caller error, not a file precondition.
    if (ex.getErrorCode() == SdkErrorCode.MALFORMED_JOSE_INPUT) {
      return ErrorCategory.CLIENT_ERROR;
    }

    // Local file errors
    if (ex instanceof LocalFileException) {
      return ErrorCategory.LOCAL_FILE_ERROR;
    }

    // LICENSE ERROR: 402 Payment Required - Trial expired or license invalid
    if (status == 402) {
      return ErrorCategory.LICENSE_ERROR;
    }

    // Encrypted file detection (check before general client errors)
    if (isEncryptedFileError(status, message, body)) {
      return ErrorCategory.ENCRYPTED_FILE_DETECTED;
    }

    // Transient server errors (retry automatically)
    if (status == 502 || status == 503 || status == 504) {
      return ErrorCategory.TRANSIENT_SERVER_ERROR;
    }

    // Transient network errors — connection-level failures only (check before auth/client errors)
    if (ex.getErrorCode() == SdkErrorCode.IO || ex.getErrorCode() == SdkErrorCode.TIMEOUT) {
      return ErrorCategory.TRANSIENT_NETWORK_ERROR;
    }

    // Authentication errors (exit immediately)
    if (status == 401) {
      return ErrorCategory.AUTH_ERROR;
    }

    // Forbidden (exit immediately)
    if (status == 403) {
      return ErrorCategory.FORBIDDEN;
    }

    // Not found (exit immediately)
    if (status == 404) {
      return ErrorCategory.NOT_FOUND;
    }

    // Client errors
    // Note: 403 is NOT in this category - it's classified as FORBIDDEN above
    if (status == 400 || status == 422) {
      return ErrorCategory.CLIENT_ERROR;
    }

    // Server errors (retry with user prompt)
    if (status >= 500) {
      return ErrorCategory.SERVER_ERROR;
    }

    // Any status not listed above, for example 409 or 429. A 429 is therefore prompted, not
    // retried automatically, and its Retry-After is never used.
    return ErrorCategory.UNKNOWN_ERROR;
  }

  private static boolean isEncryptedFileError(int status, String message, String body) {
    // Only 400 and 422 can signal an encrypted input
    if (status != 400 && status != 422) {
      return false;
    }

    // A problem document decides by its `type`; otherwise fall back to keywords.
    String type = problemType(body);
    // A parseable body with a string type decides on its own. The keyword scan runs only for
    // non-JSON bodies or bodies without a string type.
    if (type != null) {
      return ENCRYPTED_INPUT_PROBLEM_TYPES.contains(type);
    }

    // The keyword scan ignores case. The PKCS#7 case needs both phrases in the body.
    String lowerMsg = message != null ? message.toLowerCase() : "";
    String lowerBody = body != null ? body.toLowerCase() : "";

    return lowerMsg.contains("encrypted")
        || lowerMsg.contains("decrypt first")
        || lowerBody.contains("encrypted")
        || (lowerBody.contains("cannot parse") && lowerBody.contains("pkcs#7"));
  }

  /**
   * The RFC 9457 {@code type} member, or null when the body is not a problem document.
   *
   * @param body the raw response body
   * @return the problem {@code type} URI, or null
   */
  private static String problemType(String body) {
    return problemMember(body, "type");
  }

  /**
   * Any string member of the RFC 9457 body, or null when the body is not one.
   *
   * @param body the raw response body
   * @param member the member name
   * @return the member value, or null
   */
  private static String problemMember(String body, String member) {
    // Returns null for a blank body, invalid JSON, a missing member or a non-string member. An
    // array or scalar body also yields null, because get(String) finds no member on a non-object
    // node.
    if (body == null || body.isBlank()) {
      return null;
    }
    try {
      JsonNode value = PROBLEM_READER.readTree(body).get(member);
      return value != null && value.isTextual() ? value.asText() : null;
    } catch (JsonProcessingException notAProblemDocument) {
      return null;
    }
  }

  private static int getMaxRetries(ErrorCategory category) {
    // These are total attempts, not extra retries: 3 means at most two retries after the first
    // call.
    return switch (category) {
      case TRANSIENT_SERVER_ERROR, TRANSIENT_NETWORK_ERROR -> MAX_RETRIES;
      case SERVER_ERROR, UNKNOWN_ERROR -> 2;
      case LOCAL_FILE_ERROR, ENCRYPTED_FILE_DETECTED, LICENSE_ERROR,
           AUTH_ERROR, FORBIDDEN, NOT_FOUND, CLIENT_ERROR -> 1;
    };
  }

  private static boolean shouldAutomaticRetry(ErrorCategory category) {
    // Only retry automatically for transient network/server errors
    return category == ErrorCategory.TRANSIENT_SERVER_ERROR
        || category == ErrorCategory.TRANSIENT_NETWORK_ERROR;
  }

  private static boolean shouldPromptRetry(ErrorCategory category) {
    // Prompt user for retryable non-transient errors
    return category == ErrorCategory.CLIENT_ERROR
        || category == ErrorCategory.SERVER_ERROR
        || category == ErrorCategory.UNKNOWN_ERROR;
  }

  /**
   * Delay before the next retry: the server's {@code Retry-After} hint when it sent one
   * (clamped to {@code [0, MAX_RETRY_AFTER_MS]}), else the client backoff.
   *
   * @param attemptNumber the 1-based attempt that just failed
   * @param ex            the failure (may be null); its {@code retryAfterSeconds} is the hint
   * @return the delay in milliseconds
   */
  static long resolveDelay(int attemptNumber, AnkaSecureSdkException ex) {
    // The hint is in seconds and is compared before multiplying, so a huge value cannot overflow.
    // For example, 5 gives 5000 ms, 30 or 120 gives 30000 ms, and 0 retries at once. A negative or
    // absent hint falls back to backoff.
    Long retryAfter = ex != null ? ex.getRetryAfterSeconds() : null;
    if (retryAfter != null && retryAfter >= 0) {
      return retryAfter >= MAX_RETRY_AFTER_MS / 1000 ? MAX_RETRY_AFTER_MS : retryAfter * 1000L;
    }
    return calculateDelay(attemptNumber);
  }

  private static long calculateDelay(int attemptNumber) {
    // Exponential backoff: 1s, 2s, 4s, 8s, ...
    return (long) (INITIAL_DELAY_MS * Math.pow(BACKOFF_MULTIPLIER, attemptNumber - 1));
  }

  private static void sleep(long milliseconds) {
    try {
      Thread.sleep(milliseconds);
    } catch (InterruptedException e) {
      // An interrupt cuts the wait short but the loop still retries. The flag is restored so the
      // caller or a later blocking call can see it.
      Thread.currentThread().interrupt();
    }
  }

  private static String getUserMessage(ErrorCategory category, ErrorContext ctx) {
    return switch (category) {
      case TRANSIENT_SERVER_ERROR ->
          "Server temporarily unavailable (HTTP " + ctx.httpStatus() + "). This is usually temporary.";

      case TRANSIENT_NETWORK_ERROR ->
          "Network timeout or connection failed. Check your internet connection.";

      // The exception message passes through unchanged and may be null.
      case LOCAL_FILE_ERROR ->
          // Use the actual error message from LocalFileException
          ctx.message();

      case ENCRYPTED_FILE_DETECTED ->
          "File is encrypted and cannot be processed directly.";

      case LICENSE_ERROR ->
          "License validation failed";

      case AUTH_ERROR ->
          "Authentication failed (HTTP " + ctx.httpStatus() + "). "
          + "Your session or credentials are invalid or expired — run 'init' to re-authenticate.";

      case FORBIDDEN ->
          forbiddenMessage(ctx);

      case NOT_FOUND ->
          "Resource not found: " + (ctx.kid() != null ? "key '" + ctx.kid() + "'" : "requested resource") + ".\n" +
          "Use 'list-keys' to see available keys.";

      case CLIENT_ERROR ->
          ctx.message() != null ? ctx.message() : "Invalid request (HTTP " + ctx.httpStatus() + "). Check input parameters.";

      case SERVER_ERROR ->
          "Server error (HTTP " + ctx.httpStatus() + "): " + (ctx.message() != null ? ctx.message() : "Internal server error");

      case UNKNOWN_ERROR ->
          "Unexpected error: " + (ctx.message() != null ? ctx.message() : "No details available");
    };
  }

  private static void displayError(ErrorCategory category, ErrorContext context) {
    TerminalUtils.printStatus(getUserMessage(category, context), TerminalUtils.StatusIcon.ERROR);
    TerminalUtils.println();
  }

  /** Headline shown when no further retry follows; transient errors note the exhausted retries. */
  static String buildFinalErrorHeadline(ErrorCategory category, ErrorContext context) {
    String message = getUserMessage(category, context);
    if (category == ErrorCategory.TRANSIENT_SERVER_ERROR
        || category == ErrorCategory.TRANSIENT_NETWORK_ERROR) {
      // MAX_RETRIES matches the budget getMaxRetries gives both transient categories; this count
      // is only accurate while the two agree.
      return "No more retries — operation failed after " + MAX_RETRIES + " attempts. "
          + message;
    }
    return message;
  }

  /** One notice line announcing the next automatic retry. */
  static String buildRetryNotice(int attempt, int maxRetries, long delayMs) {
    // Integer division floors, so 1500 ms reads "1 second" and 500 ms reads "0 seconds". attempt +
    // 1 is the attempt about to run.
    long seconds = delayMs / 1000;
    String seconds_word = seconds == 1 ? "second" : "seconds";
    return "Retrying in " + seconds + " " + seconds_word
        + " (attempt " + (attempt + 1) + "/" + maxRetries + ")...";
  }

  private static void displayFinalError(ErrorCategory category, ErrorContext context) {
    TerminalUtils.printStatus(buildFinalErrorHeadline(category, context),
        TerminalUtils.StatusIcon.ERROR);

    if (category == ErrorCategory.TRANSIENT_SERVER_ERROR
        || category == ErrorCategory.TRANSIENT_NETWORK_ERROR) {
      TerminalUtils.println();
      TerminalUtils.println("Server may be down. Check server status or try again later.");
    }

    TerminalUtils.println();
  }

  private static void displayRetryMessage(
      ErrorCategory category, ErrorContext context, int attempt, int maxRetries, long delayMs) {
    TerminalUtils.printStatus(getUserMessage(category, context), TerminalUtils.StatusIcon.INFO);
    TerminalUtils.println();
    TerminalUtils.printStatus(buildRetryNotice(attempt, maxRetries, delayMs),
        TerminalUtils.StatusIcon.INFO);
    TerminalUtils.println();
  }

  private static void displayEncryptedFileGuidance(ErrorContext context) {
    TerminalUtils.printStatus("File is encrypted", TerminalUtils.StatusIcon.WARNING);
    TerminalUtils.println();
    TerminalUtils.println("This file cannot be processed directly because it's already encrypted.");
    TerminalUtils.println();
    TerminalUtils.println("Options:");
    TerminalUtils.println("  1. Use 'Decrypt File' to decrypt it first");
    TerminalUtils.println("  2. Use 'Re-encrypt File' to rotate encryption keys");
    TerminalUtils.println("  3. Import keystore with decryption keys");
    TerminalUtils.println();
  }

  private static void displayLicenseError(ErrorContext context) {
    TerminalUtils.printStatus("License Validation Failed", TerminalUtils.StatusIcon.ERROR);
    TerminalUtils.println();
    TerminalUtils.println(selectLicenseSentence(context.responseBody()));
    TerminalUtils.println();
    TerminalUtils.printStatus("What to do:", TerminalUtils.StatusIcon.INFO);
    TerminalUtils.println("  1. Contact Example Corp to renew or upgrade your license");
    TerminalUtils.println("  2. Email: support@vendor.example");
    TerminalUtils.println("  3. Visit: https://vendor.example/license");
    TerminalUtils.println();
    TerminalUtils.printStatus("Note: Authentication will continue to work, but cryptographic",
        TerminalUtils.StatusIcon.INFO);
    TerminalUtils.println("      operations require a valid license.");
    TerminalUtils.println();
  }

  /**
   * Prefix of the server's {@code detail} on a 403 raised by the Capability Grant resolver.
   */
  static final String GRANT_RESOLVER_DETAIL_PREFIX =
      "Operation denied by Capability Grant resolver: ";

  /**
   * Suffix of the RFC 9457 {@code type} member of a generic forbidden denial that names
   * no specific cause.
   */
  private static final String GENERIC_FORBIDDEN_TYPE_SUFFIX = "/errors/forbidden";

  /**
   * Operator sentence for a 403. A denial with a specific (non-generic) problem type and
   * detail shows the server's message; any other 403 gets the generic permission sentence.
   *
   * @param ctx the failure context
   * @return the operator sentence
   */
  static String forbiddenMessage(ErrorContext ctx) {
    // A specific message needs a problem type that does not end in the generic suffix, a non-blank
    // detail and a non-blank exception message. The exception message is what gets printed, not
    // the detail. A non-JSON body always gets the generic sentence.
    String detail = problemMember(ctx.responseBody(), "detail");
    String type = problemMember(ctx.responseBody(), "type");
    boolean genericForbidden =
        type == null || type.endsWith(GENERIC_FORBIDDEN_TYPE_SUFFIX);
    if (!genericForbidden && detail != null && !detail.isBlank()
        && ctx.message() != null && !ctx.message().isBlank()) {
      return "Forbidden (HTTP " + ctx.httpStatus() + "): " + ctx.message();
    }
    return "Forbidden (HTTP " + ctx.httpStatus()
        + "): your credentials are valid, but you do not have permission for this"
        + " operation. The required scope may not be granted to your client —"
        + " contact your administrator.";
  }

  private static boolean isDebugEnabled(Properties properties) {
    // Respect explicit debug configuration only.
    if (properties == null) {
      return false;
    }

    String devLogLevel = properties.getProperty("dev.log.level", "INFO");
    String debugFlag = properties.getProperty("debug.mode", "false");

    // TRACE enables debug output as well as DEBUG, and every comparison ignores case. A missing
    // key falls to a default that means off.
    return "DEBUG".equalsIgnoreCase(devLogLevel)
        || "TRACE".equalsIgnoreCase(devLogLevel)
        || "true".equalsIgnoreCase(debugFlag);
  }

  private static void displayDebugInfo(ErrorContext context) {
    TerminalUtils.println();
    TerminalUtils.println("Technical Details:");
    TerminalUtils.println("━".repeat(40));
    TerminalUtils.println("HTTP Status: " + context.httpStatus());

    if (context.kid() != null) {
      TerminalUtils.println("Kid: " + context.kid());
    }

    if (context.jobId() != null) {
      TerminalUtils.println("Job ID: " + context.jobId());
    }

    if (context.responseBody() != null && !context.responseBody().isEmpty()) {
      TerminalUtils.println("Response Body:");
      // The body reaches the terminal only after masking.
      TerminalUtils.println(sanitizeResponseBody(context.responseBody()));
    }

    TerminalUtils.println("━".repeat(40));
    TerminalUtils.println();
  }

  private static String sanitizeResponseBody(String body) {
    if (body == null) return "";

    String sanitized = body;

    // Mask bearer tokens and password values
    sanitized = sanitized.replaceAll("Bearer [A-Za-z0-9-_=]+\\.[A-Za-z0-9-_=]+\\.[A-Za-z0-9-_.+/=]*", "Bearer ***");
    sanitized = sanitized.replaceAll("\"password\"\\s*:\\s*\"[^\"]*\"", "\"password\":\"***\"");

    return sanitized;
  }

  static ErrorContext buildContext(
      String operation,
      AnkaSecureSdkException ex) {

    String kid = extractKid(ex);
    String jobId = extractJobId(ex);

    return new ErrorContext(
        operation,
        kid,
        jobId,
        ex.getHttpStatus(),
        ex.getResponseBody(),
        ex.getMessage()
    );
  }

  private static String extractKid(AnkaSecureSdkException ex) {
    return null;
  }

  private static String extractJobId(AnkaSecureSdkException ex) {
    return null;
  }
}
