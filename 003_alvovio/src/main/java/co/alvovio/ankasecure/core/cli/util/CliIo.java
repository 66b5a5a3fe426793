package co.alvovio.ankasecure.core.cli.util;

import co.alvovio.ankasecure.core.cli.AnkaSecureCLI;
import co.alvovio.ankasecure.sdk.AnkaSecureSdk;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.auth.TokenSourceChain;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;
import co.alvovio.ankasecure.sdk.model.warning.GenericWarning;
import co.alvovio.ankasecure.sdk.model.warning.KeyExpirationWarning;
import co.alvovio.ankasecure.sdk.model.warning.UsageLimitWarning;
import co.alvovio.ankasecure.sdk.model.warning.WarningSeverity;
import co.alvovio.secure.client.model.ReencryptedRecipient;
import co.alvovio.secure.client.model.SignatureResult;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.slf4j.Logger;

/**
 * Shared I/O helpers for CLI command implementations.
 *
 * <h2>Responsibilities</h2>
 *
 * <ol>
 *   <li>Property-file discovery & loading (resolve explicit override, system property, default
 *       ~/.ankasecure-crypto/config.properties).
 *   <li>Formatted human-readable metadata printing (request + reported + algorithm + warnings).
 *   <li>Unified error handling mapping {@link AnkaSecureSdkException} to user-facing guidance.
 *   <li>Authentication through the SDK factory pattern.
 * </ol>
 *
 * <h2>Error classification details</h2>
 *
 * A distinction is made between true local / non-HTTP errors and errors that originate from an
 * HTTP response, based on {@link AnkaSecureSdkException#getHttpStatus()}:
 *
 * <ul>
 *   <li>{@code httpStatus < 0} – Synthetic / purely local condition (validation, I/O, parsing).
 *   <li>{@code httpStatus == 0} – Transport-level failure / no HTTP response (DNS error, TLS
 *       failure, connection refused, timeout, socket reset) – NOT a local validation failure.
 *   <li>{@code httpStatus >= 400} – Real HTTP response from service – mapped to the appropriate
 *       status-specific guidance.
 * </ul>
 *
 * <h2>Factory pattern usage</h2>
 *
 * Use {@link #authenticateAndGetSdk(Properties, String)} to obtain an {@link AuthenticatedSdk} for
 * making protocol operations.
 */
public final class CliIo {

  // =========================================================================
  // Constants
  // =========================================================================

  /** Default configuration directory path. */
  public static final String DEFAULT_CONFIG_DIR = System.getProperty("user.home") + "/.ankasecure-crypto";

  /** Default configuration file path. */
  public static final String DEFAULT_CONFIG_FILE = DEFAULT_CONFIG_DIR + "/config.properties";

  private static final ResourceBundle MSG = AnkaSecureCLI.MSG;
  private static final Logger USER_LOG = AnkaSecureCLI.USER_LOG;
  private static final Logger DEV_LOG = AnkaSecureCLI.DEV_LOG;

  // =========================================================================
  // Constructor (utility class)
  // =========================================================================

  private CliIo() {
    // Static methods only
  }

  // =========================================================================
  // Configuration Resolution Methods
  // =========================================================================

  /**
   * Resolve config path in order: explicit > system property "cli.config" > default.
   *
   * @param explicit the explicitly provided config path (may be null or blank)
   * @return the resolved configuration file path
   */
  public static String resolveConfigPath(String explicit) {
    // A blank explicit path is ignored and falls through to the next source. A non-blank one is
    // returned as given, without trimming.
    if (explicit != null && !explicit.isBlank()) return explicit;
    String sys = System.getProperty("cli.config");
    if (sys != null && !sys.isBlank()) return sys;
    return DEFAULT_CONFIG_FILE;
  }

  /**
   * Load CLI properties or throw IllegalStateException if not found.
   *
   * @param explicit optional explicit configuration path
   * @return loaded Properties with client credentials
   * @throws IllegalStateException if the default config file is missing or the file cannot be
   *     loaded
   */
  public static Properties loadPropertiesOrExit(String explicit) {
    String path = resolveConfigPath(explicit);
    // Only a missing default file stops here with the 'init' guidance. A missing explicit or
    // "cli.config" path falls through, fails to open below, and surfaces as the generic load error
    // with that path.
    if (DEFAULT_CONFIG_FILE.equals(path) && !new File(path).exists()) {
      USER_LOG.error(MSG.getString("missingCliProperties"));
      USER_LOG.error("Expected location: " + DEFAULT_CONFIG_FILE);
      USER_LOG.error("Run 'init' command first to initialize credentials");
      throw new IllegalStateException("config.properties missing");
    }
    // Catching Exception covers both an unreadable file and malformed content that Properties.load
    // rejects. Both become the same IllegalStateException, and try-with-resources closes the
    // stream either way.
    try (FileInputStream fis = new FileInputStream(path)) {
      Properties p = new Properties();
      p.load(fis);
      return p;
    } catch (Exception e) {
      USER_LOG.error(MessageFormat.format(MSG.getString("unableLoadCliProperties"), path), e);
      throw new IllegalStateException("Cannot load CLI properties", e);
    }
  }

  /**
   * Load CLI properties in a non-fatal manner suitable for interactive mode. Returns empty
   * Properties if the file does not exist (allowing interactive mode to autoprompt 'init').
   *
   * @param explicit optional explicit configuration path
   * @return loaded Properties if file exists, empty Properties otherwise
   */
  public static Properties loadPropertiesForInteractive(String explicit) {
    String path = resolveConfigPath(explicit);
    File f = new File(path);
    // This method never throws for a missing or unreadable file. Both cases return empty
    // Properties so the caller sees an uninitialized CLI rather than a failure.
    if (!f.exists()) {
      // Keep USER_LOG quiet; interactive mode will print a friendly prompt
      DEV_LOG.debug("Config file not found at {}. Interactive mode will prompt for init.", path);
      return new Properties();
    }
    try (FileInputStream fis = new FileInputStream(path)) {
      Properties p = new Properties();
      p.load(fis);
      return p;
    } catch (Exception e) {
      // This is logged to DEV_LOG at warn level, so the user sees no error text. Only the
      // interactive init prompt follows.
      DEV_LOG.warn("Could not load properties from {}: {}", path, e.getMessage());
      return new Properties();
    }
  }

  /**
   * Determine whether the CLI is considered initialized, i.e. whether a token source can be
   * selected from the stored credentials.
   *
   * @param p loaded configuration properties
   * @return true if an authentication token source is available, false otherwise
   */
  public static boolean isCliInitialized(Properties p) {
    try {
      // A null tenant override means selection relies on the stored properties alone.
      return TokenSourceChain.selected(CliCredentials.from(p, null)).isPresent();
    } catch (AnkaSecureSdkException ambiguous) {
      return true; // present, just not usable without an explicit tenant override
    }
  }

  /**
   * Returns true if stored credentials are present in the configuration.
   *
   * @param p loaded configuration properties
   * @return true if credentials exist, false otherwise
   */
  public static boolean hasStoredCredentials(Properties p) {
    return CliCredentials.hasStoredCredentials(p);
  }

  /**
   * Create a new {@link AuthenticatedSdk} configured and authenticated using explicit properties
   * plus an optional tenant override.
   *
   * @param p the loaded CLI properties
   * @param tenantUuidOverride optional tenant override (may be null or blank)
   * @return configured AuthenticatedSdk instance ready for API calls
   * @throws AnkaSecureSdkException if authentication fails
   */
  public static AuthenticatedSdk authenticateAndGetSdk(Properties p, String tenantUuidOverride)
      throws AnkaSecureSdkException {
    // A new SDK instance is built on every call, and each call returns its own authenticated
    // instance from the factory.
    AnkaSecureSdk sdk = new AnkaSecureSdk(p);
    return sdk.authenticate(CliCredentials.from(p, tenantUuidOverride));
  }

  // =========================================================================
  // Authentication Methods
  // =========================================================================

  /**
   * @deprecated Since 3.0.0. Use {@link #authenticateAndGetSdk(Properties, String)} instead. The
   *     factory pattern means authentication now happens at sdk.authenticate(credentials), not via
   *     mutation of an existing instance.
   */
  @Deprecated(since = "3.0.0", forRemoval = true)
  public static void authenticate(AnkaSecureSdk sdk, Properties p) throws AnkaSecureSdkException {
    // This always throws, whatever the arguments, so no caller can still authenticate through this
    // path.
    throw new UnsupportedOperationException(
        "Deprecated - SDK v3.0.0 uses factory pattern. " + "Use authenticateAndGetSdk(Properties) instead.");
  }

  // =========================================================================
  // Error Handling Methods
  // =========================================================================

  /**
   * Map exceptions to user-facing guidance. Accepts an explicit command string so we can reuse it
   * across command classes.
   *
   * @param cmd the command that failed
   * @param ex the SDK exception
   */
  public static void handleError(String cmd, AnkaSecureSdkException ex) {
    // Uniform retrieval of status directly from the exception
    int status = ex.getHttpStatus();
    // The full exception is logged before any branching, so every exit path below keeps a stack
    // trace in the developer log.
    DEV_LOG.error("Error in cmd={}, status={}", cmd, status, ex);

    // Extract key identifiers from structured context and response body
    String kid = (String) ex.getContext().get("kid");
    // Context values are cast to String. An absent key yields null, which the branches below treat
    // as "no kid" or "no job".
    String jobId = (String) ex.getContext().get("jobId");
    String responseBody = ex.getResponseBody();

    // This check runs before status classification, so this case prints only its dedicated
    // message, whatever the status.
    if (SdkErrorHandler.isSerializationIncompatibleWithTimestamp(ex)) {
      System.err.println(SdkErrorHandler.serializationIncompatibleMessage());
      return;
    }

    // Log detailed exception information at DEBUG level
    if (DEV_LOG.isDebugEnabled()) {
      DEV_LOG.debug("=== Full Exception Details ===");
      DEV_LOG.debug("HTTP Status: {}", status);
      DEV_LOG.debug("Error Code: {}", ex.getErrorCode());
      DEV_LOG.debug("Message: {}", ex.getMessage());
      if (responseBody != null && !responseBody.isEmpty()) {
        DEV_LOG.debug("HTTP Response Body:\n{}", responseBody);
      } else {
        DEV_LOG.debug("HTTP Response Body: (empty)");
      }
      if (!ex.getContext().isEmpty()) {
        DEV_LOG.debug("Context: {}", ex.getContext());
      } else {
        DEV_LOG.debug("Context: (empty)");
      }
      DEV_LOG.debug("==============================");
    }

    // Get SDK message once - used by multiple branches
    String sdkMessage = ex.getMessage();
    // A blank message counts as no message, so the generic templates are used instead.
    boolean hasSdkMessage = sdkMessage != null && !sdkMessage.isBlank();

    // Local errors return before the export hint, the status templates, the PKCS#7 hint and the
    // jobId line.
    if (status < 0) { // local synthetic/validation error (treat as purely local)
      System.err.println(MessageFormat.format(MSG.getString("localError"), cmd, sdkMessage));
      return;
    }

    // Special case: export-key returning 400 probably due to non-exportable key
    if (status == 400 && "export-key".equals(cmd)) {
      if (responseBody != null) {
        String lowerBody = responseBody.toLowerCase();
        if (lowerBody.contains("not exportable") || lowerBody.contains("keynotexportable")) {
          System.err.println(MessageFormat.format(MSG.getString("command.export.notExportable"), kid));
          System.err.println(); // blank line
          System.err.println("Hint: Only keys created with --exportable true can be exported.");
          System.err.println("      Use 'list-keys' command to check key metadata.");
          return;
        }
      }
    }

    // Transport failures return early, so no PKCS#7 hint or jobId is printed for them.
    if (status == 0) {
      // Transport / network layer failure (no HTTP response).
      // If SDK provides a message, always show it
      if (hasSdkMessage) {
        System.err.println(MessageFormat.format(MSG.getString("localError"), cmd, sdkMessage));
        // Show cause only if it adds information
        Throwable cause = ex.getCause();
        if (cause != null && cause.getMessage() != null) {
          String causeMsg = extractCleanMessage(cause);
          // The cause is printed only when it adds text. For example, SDK message "Connection
          // refused: host" with cause "Connection refused" prints one line only.
          if (causeMsg != null && !causeMsg.isBlank() && !sdkMessage.contains(causeMsg)) {
            System.err.println(MessageFormat.format(MSG.getString("localErrorCause"), causeMsg));
          }
        }
      } else {
        // No SDK message - use generic template
        printHttp("http0Error", kid);
      }
      return;
    }

    // Real HTTP status handling with explicit messages for common codes
    // If SDK provides a message, show it instead of the generic template
    if (hasSdkMessage) {
      System.err.println(MessageFormat.format(MSG.getString("localError"), cmd, sdkMessage));
    } else {
      // No SDK message - use generic template based on status code
      switch (status) {
        case 400:
          printHttp("http400Error", kid);
          break;
        case 401:
          printHttp("http401Error", kid);
          break;
        case 403:
          printHttp("http403Error", kid);
          break;
        case 404:
          printHttp("http404Error", kid);
          break;
        case 409:
          printHttp("http409Error", kid);
          break;
        case 422:
          printHttp("http422Error", kid);
          break;
        case 500:
          printHttp("http500Error", kid);
          break;
        default:
          // For example, 429 gives http4xxGenericError with the status, 503 gives
          // http5xxGenericError, and 302 gives httpFallbackError.
          if (status >= 400 && status < 500) {
            printHttp("http4xxGenericError", kid, status);
          } else if (status >= 500 && status < 600) {
            printHttp("http5xxGenericError", kid, status);
          } else {
            System.err.println(MessageFormat.format(MSG.getString("httpFallbackError"), status));
          }
      }
    }

    // PKCS#7 conversion: if the server rejected for want of a permission grant, explain the
    // actionable remediation.
    if ("convert-pkcs7".equals(cmd) || "convert-pkcs7-stream".equals(cmd)) {
      SdkErrorHandler.pkcs7ConversionGrantHint(ex).ifPresent(hint -> {
        System.err.println();
        System.err.println("Hint: " + hint);
      });
    }

    // The jobId line is reached only for real HTTP statuses, after the message and any hint.
    if (jobId != null) {
      System.err.println("jobId=" + jobId);
    }
  }

  /**
   * Extract clean message from cause, removing "Message: " prefix if present.
   *
   * @param cause the cause throwable
   * @return clean message or null
   */
  private static String extractCleanMessage(Throwable cause) {
    String msg = cause.getMessage();
    if (msg == null) return null;
    // For example, "Message: timeout\n  at host" becomes "timeout", and "Message:  refused "
    // becomes "refused". Any text without the prefix is returned unchanged.
    if (msg.startsWith("Message: ")) {
      int newlineIdx = msg.indexOf('\n');
      if (newlineIdx > 0) {
        return msg.substring("Message: ".length(), newlineIdx).trim();
      }
      return msg.substring("Message: ".length()).trim();
    }
    return msg;
  }

  /**
   * Print HTTP error message with appropriate formatting.
   *
   * @param msgKey the message bundle key
   * @param kid optional key identifier
   * @param extra extra formatting arguments (e.g., status code)
   */
  private static void printHttp(String msgKey, String kid, Object... extra) {
    // Format HTTP error messages selecting optional kid clause based on presence:
    // the first argument is a numeric flag (1 = kid present, 0 = absent) for the template.
    String template = MSG.getString(msgKey);
    // Argument 0 is always the kid flag, the status follows it when given, and the kid is always
    // last. For example, 429 with kid "k1" gives {1, 429, "k1"}, and with no kid gives {0, 429}.
    int kidFlag = kid != null && !kid.isBlank() ? 1 : 0;
    Object[] params;
    if (extra.length > 0) { // includes status code
      // extra[0] must be an Integer or this cast throws. Any further extra arguments are ignored.
      int status = (Integer) extra[0];
      params = kidFlag == 1 ? new Object[] {kidFlag, status, kid} : new Object[] {kidFlag, status};
    } else {
      params = kidFlag == 1 ? new Object[] {kidFlag, kid} : new Object[] {kidFlag};
    }
    System.err.println(MessageFormat.format(template, params));
  }

  // =========================================================================
  // Metadata Printing Methods
  // =========================================================================

  /**
   * Print metadata (request + reported + algorithm) assuming resourcebundle messages.properties
   * keys: cliKeyRequested, cliMaterialVersion, cliAlgorithmUsed.
   *
   * @param req the requested key identifier
   * @param materialVersion the reported key material version
   * @param alg the actual algorithm used
   * @param warn list of non-blocking warnings
   */
  public static void printMeta(String req, Integer materialVersion, String alg, List<CryptoWarning> warn) {
    printMeta(null, req, materialVersion, alg, warn);
  }

  /**
   * Print metadata under a role prefix (e.g. "{@code Key}", "{@code Signer}") so operations that
   * process several keys can disambiguate which key each block describes. A null/blank {@code
   * roleMsgKey} prints the metadata unlabeled (the single-key operations).
   */
  public static void printMeta(
      String roleMsgKey, String req, Integer materialVersion, String alg, List<CryptoWarning> warn) {
    // The role header is printed only for a non-blank key. Without it, the indented lines appear
    // unlabeled.
    if (roleMsgKey != null && !roleMsgKey.isBlank()) {
      System.out.println(MSG.getString(roleMsgKey) + ":");
    }
    System.out.println("  " + MSG.getString("cliKeyRequested") + ": " + TerminalText.printable(req));
    // A null material version omits the line entirely rather than printing the "not reported"
    // filler.
    if (materialVersion != null) {
      System.out.println("  " + MSG.getString("cliMaterialVersion") + ": " + materialVersion);
    }
    System.out.println("  " + MSG.getString("cliAlgorithmUsed") + ": " + alg);
    printWarnings(warn);
  }

  /**
   * Print warnings only if present with a visible separator and warning section header.
   *
   * @param warn list of warnings to print
   */
  public static void printWarnings(List<CryptoWarning> warn) {
    // A null or empty list prints nothing, not even the separating blank line.
    if (warn == null || warn.isEmpty()) return;
    System.out.println();
    System.out.println("  " + MSG.getString("cliWarnings") + ":");
    for (CryptoWarning w : warn) {
      printWarning(w);
    }
  }

  // -------------------------------------------------------------------------
  // Role-labelled result attribution (multi-signer / multi-recipient commands)

  // When an operation acts on several keys, the result must say which key produced which part.
  // Everything below renders bundle patterns ("Signer" / "Recipient").

  /**
   * Format one labelled line per signer (1-based position, signer kid, algorithm, reported material
   * version, verdict). A null signer list yields an empty list, which callers treat as "print
   * nothing".
   */
  public static List<String> signerLines(List<SignatureResult> signers) {
    List<String> lines = new ArrayList<>();
    if (signers == null) return lines;
    int position = 1;
    for (SignatureResult signer : signers) {
      lines.add(MessageFormat.format(
          MSG.getString("cliSignerLine"),
          String.valueOf(position++),
          reported(TerminalText.printable(signer.getKid())),
          TerminalText.printable(signer.getAlgorithm()),
          reported(signer.getMaterialVersion()),
          verdict(signer.getVerified())));
    }
    return lines;
  }

  /**
   * Format one labelled line per recipient (1-based position, recipient kid, algorithm, reported
   * material version).
   */
  public static List<String> recipientLines(List<ReencryptedRecipient> recipients) {
    List<String> lines = new ArrayList<>();
    if (recipients == null) return lines;
    int position = 1;
    for (ReencryptedRecipient recipient : recipients) {
      lines.add(MessageFormat.format(
          MSG.getString("cliRecipientLine"),
          String.valueOf(position++),
          TerminalText.printable(recipient.getKid()),
          TerminalText.printable(recipient.getAlgorithm()),
          reported(recipient.getMaterialVersion())));
    }
    return lines;
  }

  /**
   * Print signer attribution under the given section header; prints nothing for empty input.
   */
  public static void printSigners(String roleMsgKey, List<SignatureResult> signers) {
    printSection(roleMsgKey, signerLines(signers));
  }

  /**
   * Print recipient attribution under the given section header; prints nothing for empty input.
   */
  public static void printRecipients(String roleMsgKey, List<ReencryptedRecipient> recipients) {
    printSection(roleMsgKey, recipientLines(recipients));
  }

  /**
   * Format one line per key read from the input token, marking the replaced entry with the new
   * kid. Yields an empty list when the token is unreadable, has no entries, or the replaced entry
   * cannot be located.
   */
  public static List<String> keysFromTokenLines(
      MultiKeyTokenInspector.TokenKeys input, String replacedKid, String newKid) {
    List<String> lines = new ArrayList<>();
    List<MultiKeyTokenInspector.Entry> entries = input.entries();
    if (input.isUnreadable() || entries.isEmpty()) {
      return lines;
    }
    // A single entry is always the replaced one; otherwise locate it by kid
    int replaced = -1;
    if (entries.size() == 1) {
      replaced = 0;
    } else if (replacedKid != null) {
      for (int i = 0; i < entries.size() && replaced < 0; i++) {
        if (replacedKid.equals(entries.get(i).kid())) {
          replaced = i;
        }
      }
    }
    if (replaced < 0) {
      return lines;
    }
    for (int i = 0; i < entries.size(); i++) {
      boolean isNew = i == replaced;
      // The replaced position shows newKid. A null kid at any position prints the cliNamesNoKey
      // filler.
      String kid = isNew ? newKid : entries.get(i).kid();
      lines.add(MessageFormat.format(
          MSG.getString(isNew ? "cliTokenKeyLineNew" : "cliTokenKeyLine"),
          String.valueOf(i + 1),
          kid == null ? MSG.getString("cliNamesNoKey") : TerminalText.printable(kid)));
    }
    return lines;
  }

  /** Print the per-key lines read from the token (see {@link #keysFromTokenLines}). */
  public static void printKeysFromToken(
      String roleMsgKey, MultiKeyTokenInspector.TokenKeys input, String replacedKid, String newKid) {
    printSection(roleMsgKey, keysFromTokenLines(input, replacedKid, newKid));
  }

  /**
   * Print re-encrypted recipients as reported by the service, or, when not reported, as read from
   * the input JWE.
   */
  public static void printReencryptedRecipients(
      List<ReencryptedRecipient> reported, Path inputJwe, String replacedKid, String newKid) {
    // Only a null list falls back to reading the token. A non-null empty list prints nothing and
    // does not fall back.
    if (reported != null) {
      printRecipients("sectionRecipients", reported);
    } else {
      printKeysFromToken(
          "sectionRecipientsFromToken", MultiKeyTokenInspector.recipients(inputJwe), replacedKid, newKid);
    }
  }

  /** Print re-signed signers as read from the input JWS. */
  public static void printResignedSignersFromToken(Path inputJws, String replacedKid, String newKid) {
    printKeysFromToken("sectionSignersFromToken", MultiKeyTokenInspector.signatures(inputJws), replacedKid, newKid);
  }

  // =========================================================================
  // File I/O Methods
  // =========================================================================

  /**
   * Print input/output file information.
   *
   * @param input the input file path
   * @param output the output file path
   */
  public static void printFileIO(Path input, Path output) {
    if (input != null) {
      System.out.println("  " + MSG.getString("fileInput") + ": " + input);
    }
    if (output != null) {
      System.out.println("  " + MSG.getString("fileOutput") + ": " + output);
    }
  }

  // =========================================================================
  // Private Helper Methods - Section Printing
  // =========================================================================

  /**
   * Print a section: the bundle header followed by two-space indented lines. Empty lines mean
   * "print nothing".
   */
  private static void printSection(String roleMsgKey, List<String> lines) {
    // An empty list suppresses the header too, so a section never appears without content.
    if (lines.isEmpty()) return;
    System.out.println(MSG.getString(roleMsgKey) + ":");
    for (String line : lines) {
      System.out.println("  " + line);
    }
  }

  /** Reported field value, with the "(not reported)" filler for null. */
  private static String reported(Object value) {
    // Non-null values are converted with String.valueOf, which also keeps numbers such as material
    // versions free of MessageFormat's locale grouping.
    return value == null ? MSG.getString("cliNotReported") : String.valueOf(value);
  }

  /** Bundle word for the verification verdict of a signer. */
  private static String verdict(Boolean verified) {
    // getVerified() must be non-null here, because unboxing a null Boolean throws
    // NullPointerException.
    return MSG.getString(verified ? "cliVerdictValid" : "cliVerdictInvalid");
  }

  /**
   * Print a single crypto warning (emoji + message + suggested action for actionable severities).
   *
   * @param warning the warning to print
   */
  private static void printWarning(CryptoWarning warning) {
    // This switch expression has no default, so adding a WarningSeverity constant requires a new
    // icon here or compilation fails.
    String icon =
        switch (warning.severity()) {
          case CRITICAL -> "🔴";
          case WARNING -> "⚠️";
          case NOTICE -> "🔵";
          case INFO -> "ℹ️";
        };

    // Display warning message
    // Check severity to determine if action is needed
    switch (warning) {
      case KeyExpirationWarning kew -> {
        // For actionable severities (WARNING+), show what to do
        System.out.println("    " + icon + " " + warning.message());
        // Only CRITICAL and WARNING add the recommended action line. NOTICE and INFO print the
        // message alone.
        if (kew.severity() == WarningSeverity.CRITICAL || kew.severity() == WarningSeverity.WARNING) {
          System.out.println("       → " + warning.recommendedAction());
        }
      }
      case UsageLimitWarning ulw -> {
        // Show warning + action for actionable severities
        System.out.println("    " + icon + " " + warning.message());
        if (ulw.severity() == WarningSeverity.CRITICAL || ulw.severity() == WarningSeverity.WARNING) {
          System.out.println("       → " + warning.recommendedAction());
        }
      }
      case GenericWarning gw -> {
        // Generic warnings don't have standard action messages – print raw message
        System.out.println("    " + icon + " " + gw.rawMessage());
      }
    }
  }
}
