/*
 * Runs a terminal menu session for the crypto CLI. It first authenticates against the server with
 * credentials kept in a Properties configuration, then loops over a numbered main menu that
 * dispatches to submenus, handler objects and sign/verify workflows. The Properties object, the
 * InputReader and a stack of open menu titles are shared, and each dispatch wraps them with the
 * current authenticated SDK in a new SessionContext. start must run first: it authenticates, or
 * runs a four-step login wizard that writes the config file only after a successful login, and
 * only then creates the handlers and enters the menu loop. Login and logout rewrite the config
 * file, and a wizard that does not finish restores the earlier properties.
 */
package co.alvovio.ankasecure.core.cli.interactive;

import co.alvovio.ankasecure.cli.common.interactive.InputReader;
import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.cli.common.interactive.WizardHelper;
import co.alvovio.ankasecure.cli.common.version.ManifestVersionProvider;
import co.alvovio.ankasecure.core.cli.interactive.handlers.CombinedOperationsHandler;
import co.alvovio.ankasecure.core.cli.interactive.handlers.EncryptionHandler;
import co.alvovio.ankasecure.core.cli.interactive.handlers.KeyBrowsingHandler;
import co.alvovio.ankasecure.core.cli.interactive.handlers.Pkcs7Handler;
import co.alvovio.ankasecure.core.cli.interactive.handlers.StreamingHandler;
import co.alvovio.ankasecure.core.cli.interactive.ui.ResultDisplayer;
import co.alvovio.ankasecure.core.cli.interactive.util.ServerConfigUtil;
import co.alvovio.ankasecure.core.cli.interactive.workflows.ResignWorkflow;
import co.alvovio.ankasecure.core.cli.interactive.workflows.SessionContext;
import co.alvovio.ankasecure.core.cli.interactive.workflows.SignWorkflow;
import co.alvovio.ankasecure.core.cli.interactive.workflows.VerifyWorkflow;
import co.alvovio.ankasecure.core.cli.model.PublicKeyMaterial;
import co.alvovio.ankasecure.core.cli.util.CliConfigFile;
import co.alvovio.ankasecure.core.cli.util.CliCredentials;
import co.alvovio.ankasecure.core.cli.util.CliInit;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.SdkErrorHandler;
import co.alvovio.ankasecure.sdk.AnkaSecureSdk;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.auth.TokenSourceChain;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.TokenRevokedException;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;
import co.alvovio.ankasecure.sdk.security.SecretChars;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * Interactive mode for crypto CLI operations.
 */
public class CryptoInteractiveMode {

    /**
     * Authenticated client used for server calls. It stays null until authenticate or the login
     * wizard succeeds, and start reaches the menu loop only after one of them has set it.
     */
    private AuthenticatedSdk sdk;
    /**
     * Built lazily from props by createSdk and then reused. It is set back to null whenever props
     * change during the wizard or are restored after it, so the next createSdk picks up the
     * current server URL and TLS setting.
     */
    private AnkaSecureSdk sdkFactory;  // Factory for creating SDK instances from config
    private final InputReader input;
    /**
     * Titles of the open submenus, bottom first. Each submenu pushes its title on entry and pops
     * it on exit, and displayBreadcrumb joins them. Handlers and workflows receive the same stack
     * through SessionContext.
     */
    private final Stack<String> navigationStack;

    /**
     * The caller's configuration object, changed in place by the wizard and by logout. Keeping the
     * same instance matters: promptForInitialization restores it with clear and putAll rather than
     * by reassigning the field.
     */
    private Properties props;

    /**
     * Cleared by main menu option 0 or a cancelled main menu prompt, which ends mainMenuLoop.
     */
    private boolean running;
    /**
     * Set true after either login path succeeds and false after a logout that saved. It is read by
     * viewCurrentSession, logout and displayWelcome to choose their messages.
     */
    private boolean isAuthenticated;

    // Handler delegates
    private KeyBrowsingHandler keyBrowsingHandler;
    /**
     * This handler, the ones below and keyBrowsingHandler stay null until initializeHandlers runs
     * in start after authentication. Menu options 3, 4, 6, 7 and 8 therefore depend on that order.
     */
    private EncryptionHandler encryptionHandler;
    private CombinedOperationsHandler combinedOpsHandler;
    private StreamingHandler streamingHandler;
    private Pkcs7Handler pkcs7Handler;

    /**
     * Only stores props, opens the input reader on the shared terminal and sets the loop flags. No
     * server contact happens until start.
     */
    public CryptoInteractiveMode(Properties props) {
        this.props = props;
        this.sdk = null; // Will be set after authentication
        this.input = new InputReader(TerminalUtils.getTerminal());

        this.navigationStack = new Stack<>();
        this.running = true;
        this.isAuthenticated = false;
    }

    /**
     * Returns the cached factory, creating it from the current props on first use. Callers that
     * change props reset sdkFactory to null first, so this builds a fresh one.
     */
    private AnkaSecureSdk createSdk() {
        if (sdkFactory == null) {
            sdkFactory = new AnkaSecureSdk(props);
        }
        return sdkFactory;
    }

    /**
     * Called once from start after authentication has succeeded. Each handler instance is reused
     * for every visit to its menu and gets the current state through the SessionContext passed to
     * showMenu.
     */
    private void initializeHandlers() {
        this.keyBrowsingHandler = new KeyBrowsingHandler();
        this.encryptionHandler = new EncryptionHandler();
        this.combinedOpsHandler = new CombinedOperationsHandler();
        this.streamingHandler = new StreamingHandler();
        this.pkcs7Handler = new Pkcs7Handler();
    }

    /** Creates a SessionContext from the current CLI state. */
    private SessionContext createSessionContext() {
        // A new context is built for each dispatch rather than cached. A handler invoked after
        // re-authentication therefore receives the sdk that replaced the old one.
        return new SessionContext(sdk, input, props, navigationStack);
    }

    /**
     * Starts the interactive mode session.
     */
    public void start() {
        // Order matters: the welcome screen comes first, then authentication, and the handlers are
        // created only once authentication has passed. Both exits print the goodbye banner and
        // close the terminal.
        displayWelcome();

        // False covers declined setup, a cancelled or failed wizard and failed stored-credential
        // login. In each case the menu loop is skipped.
        if (!checkAndPromptAuthentication()) {
            displayGoodbye();
            TerminalUtils.close();
            return;
        }

        // Pauses so the login result stays visible before mainMenuLoop clears the screen.
        input.pressEnterToContinue();
        initializeHandlers();
        mainMenuLoop();

        displayGoodbye();
        TerminalUtils.close();
    }

    /**
     * Decides how the session gets its credentials. With an initialized config it tries the stored
     * credentials. On failure it classifies the error by HTTP status and offers the wizard with
     * force set, so no overwrite question follows. Without a config it offers first-time setup
     * with force false. It returns true only when sdk has been set.
     */
    private boolean checkAndPromptAuthentication() {
        if (CliIo.isCliInitialized(props)) {
            try {
                authenticate();
                isAuthenticated = true;
                return true;
            } catch (Exception e) {
                TerminalUtils.println();
                String errorMsg = SdkErrorHandler.extractMessage(e);
                // Exceptions that are not SDK exceptions get -1, which routes them to the
                // connection-error branch below. A plain RuntimeException from reading credentials
                // would also show "Cannot connect to server".
                int httpStatus = (e instanceof AnkaSecureSdkException ase) ? ase.getHttpStatus() : -1;

                // Handle different error types
                if (httpStatus == 502 || httpStatus == 503 || httpStatus == 504) {
                    TerminalUtils.printStatus("Server is temporarily unavailable (HTTP " + httpStatus + ")", TerminalUtils.StatusIcon.ERROR);
                    TerminalUtils.println();
                    TerminalUtils.printStyled("  The server may be starting or under maintenance.", TerminalUtils.Color.BRIGHT_BLACK, TerminalUtils.Style.ITALIC);
                    TerminalUtils.println("  Please try again in a few moments.");
                } else if (httpStatus == 401) {
                    TerminalUtils.printStatus("Authentication failed: Invalid client credentials", TerminalUtils.StatusIcon.ERROR);
                    TerminalUtils.println();
                    TerminalUtils.printStyled("  Your stored credentials are no longer valid.", TerminalUtils.Color.BRIGHT_BLACK, TerminalUtils.Style.ITALIC);
                } else if (httpStatus < 0) {
                    // Connection error
                    TerminalUtils.printStatus("Cannot connect to server", TerminalUtils.StatusIcon.ERROR);
                    TerminalUtils.println();
                    TerminalUtils.printStyled("  Error: " + errorMsg, TerminalUtils.Color.BRIGHT_BLACK, TerminalUtils.Style.ITALIC);
                    TerminalUtils.println();
                    TerminalUtils.println("  Please check:");
                    TerminalUtils.println("  - Server URL is correct");
                    TerminalUtils.println("  - Network connection is working");
                    TerminalUtils.println("  - Firewall allows connections");
                } else {
                    // Generic error
                    TerminalUtils.printStatus("Authentication failed: " + errorMsg, TerminalUtils.StatusIcon.ERROR);
                }

                TerminalUtils.println();
                // confirm can return null, and null counts as no here, as it does everywhere in
                // this class. Answering no ends the session without showing the menu.
                Boolean reauth = input.confirm("Would you like to configure server and credentials now?", true);
                if (reauth != null && reauth) {
                    return promptForInitialization(true);
                }
                return false;
            }
        } else {
            TerminalUtils.println();
            TerminalUtils.printSeparator();
            TerminalUtils.println();
            TerminalUtils.printStatus("First time setup required", TerminalUtils.StatusIcon.INFO);
            TerminalUtils.println();
            TerminalUtils.printStyled("  Welcome! This appears to be your first time running the CLI.", TerminalUtils.Color.BRIGHT_BLACK, TerminalUtils.Style.ITALIC);
            TerminalUtils.println("  You need to configure the server connection and API credentials.");
            TerminalUtils.println();
            Boolean loginNow = input.confirm("Would you like to configure it now?", true);
            if (loginNow != null && loginNow) {
                // force is false, so if hasStoredCredentials reports stored credentials the wizard
                // asks before overwriting them.
                return promptForInitialization(false);
            }
            return false;
        }
    }

    /**
     * Authenticates with credentials read from props by CliCredentials.from. The cached factory is
     * reused, so it reflects props as they were when it was created. Any SDK failure propagates to
     * checkAndPromptAuthentication.
     */
    private void authenticate() throws AnkaSecureSdkException {
        this.sdk = createSdk().authenticate(CliCredentials.from(props, null));
    }

    /**
     * Four-step login wizard. Any cancel, null input or failure returns false. Steps 1 and 2
     * change props in memory immediately; if the wizard does not succeed, the earlier props are
     * restored. The file write waits until authentication succeeds.
     */
    private boolean promptForInitialization(boolean force) {
        // Snapshot taken before the wizard touches props. Properties.clone copies the entries into
        // a new table, so later setProperty calls on props leave the snapshot unchanged.
        Properties previous = (Properties) props.clone();
        if (runLoginWizard(force)) {
            return true;
        }
        // Restored in place so every holder of this Properties object, including the code that
        // passed it to the constructor, sees the earlier values again. Clearing first removes keys
        // the wizard added. Resetting sdkFactory makes the next createSdk build from the restored
        // settings.
        props.clear();
        props.putAll(previous);
        sdkFactory = null;
        return false;
    }

    /**
     * Walks through server URL, TLS flag, client ID and secret, and a review screen. It returns
     * false on any null input, 'cancel', URL parse error, declined confirmation or exception. It
     * returns true only after authentication, credential storage and the file save have all
     * succeeded.
     */
    private boolean runLoginWizard(boolean force) {
        TerminalUtils.clearScreen();
        TerminalUtils.printStyled("=== Crypto CLI Login ===", TerminalUtils.Color.BRIGHT_GREEN, TerminalUtils.Style.BOLD);
        TerminalUtils.println();

        // Without force, existing stored credentials need explicit consent. The default answer is
        // no, and null also counts as no.
        if (!force && CliIo.hasStoredCredentials(props)) {
            TerminalUtils.printStatus("Credentials are already configured.", TerminalUtils.StatusIcon.INFO);
            TerminalUtils.println();
            Boolean overwrite = input.confirm("Overwrite existing credentials?", false);
            if (overwrite == null || !overwrite) return false;
            TerminalUtils.println();
        }

        // Step 1: Server URL
        TerminalUtils.printStyled("Step 1/4: Server Configuration", TerminalUtils.Color.YELLOW, TerminalUtils.Style.BOLD);
        TerminalUtils.println();
        TerminalUtils.printStyled("  Tip: Type 'cancel' to return to main menu", TerminalUtils.Color.BRIGHT_BLACK, TerminalUtils.Style.ITALIC);
        TerminalUtils.println();
        String serverUrl = input.readLine("Server URL (e.g. https://ankasecure.example.com): ");
        if (serverUrl == null) return false;
        // The test is case-insensitive and ignores surrounding spaces, so " Cancel " also aborts.
        if (serverUrl.trim().equalsIgnoreCase("cancel")) return false;

        // Parse URL into components
        try {
            // The URL components are written into props here, before any confirmation. This is why
            // the caller keeps a snapshot to restore if the wizard stops later.
            ServerConfigUtil.parseAndSetServerUrl(serverUrl, props);
        } catch (RuntimeException e) {
            TerminalUtils.printStatus(SdkErrorHandler.extractMessage(e), TerminalUtils.StatusIcon.ERROR);
            input.pressEnterToContinue();
            return false;
        }

        // Step 2: TLS verification
        TerminalUtils.println();
        TerminalUtils.printStyled("Step 2/4: TLS Verification", TerminalUtils.Color.YELLOW, TerminalUtils.Style.BOLD);
        TerminalUtils.println();
        Boolean insecure = input.confirm("Skip TLS verification? (for self-signed certs, not recommended)", false);
        // A null answer keeps verification on. The flag is stored as the string "true" or "false".
        if (insecure == null) insecure = false;
        props.setProperty("openapi.insecureSkipTlsVerify", String.valueOf(insecure));

        // Step 3: Credentials
        TerminalUtils.println();
        TerminalUtils.printStyled("Step 3/4: API Credentials", TerminalUtils.Color.YELLOW, TerminalUtils.Style.BOLD);
        TerminalUtils.println();
        // A null return alone marks a cancel here; the method name says empty input is handled
        // inside the reader.
        String clientId = input.readNonEmptyWithCancel("Client ID (or 'cancel' to return): ");
        if (clientId == null) return false;
        String clientSecret = input.readPasswordWithCancel("Client Secret (or 'cancel' to return): ");
        // Null means the user cancelled, so the method returns quietly. A blank secret instead
        // shows an error and pauses before returning.
        if (clientSecret == null || clientSecret.isBlank()) {
            if (clientSecret == null) return false;
            TerminalUtils.printStatus("Client secret is required", TerminalUtils.StatusIcon.ERROR);
            input.pressEnterToContinue();
            return false;
        }

        // Step 4: Review
        TerminalUtils.println();
        TerminalUtils.printStyled("Step 4/4: Review", TerminalUtils.Color.YELLOW, TerminalUtils.Style.BOLD);
        TerminalUtils.println();
        TerminalUtils.printSeparator();
        // Echoes the URL as typed, not as parsed. The secret itself is never echoed.
        TerminalUtils.println("Server:      " + serverUrl);
        TerminalUtils.println("TLS Verify:  " + (insecure ? "Disabled" : "Enabled"));
        TerminalUtils.println("Client ID:   " + clientId);
        TerminalUtils.println("Secret:      ********");
        TerminalUtils.printSeparator();
        TerminalUtils.println();
        Boolean confirm = input.confirm("Proceed with login?", true);
        if (confirm == null || !confirm) {
            TerminalUtils.printStatus("Login cancelled", TerminalUtils.StatusIcon.WARNING);
            input.pressEnterToContinue();
            return false;
        }

        TerminalUtils.println();
        TerminalUtils.print("Authenticating... ");
        try {
            // Authenticate with the client ID and secret
            sdkFactory = null; // Reset factory to create new instance with updated config
            AnkaSecureSdk factory = createSdk();
            // try-with-resources closes the SecretChars right after the call, whether or not
            // authentication throws.
            try (SecretChars secretChars = new SecretChars(clientSecret.toCharArray())) {
                this.sdk = factory.authenticateApplication(clientId, secretChars);
            }
            isAuthenticated = true;

            // Store the client ID and secret as a native credential, then persist the config
            CliInit.storeNativeCredential(props, clientId, clientSecret);
            saveProperties();

            TerminalUtils.printStatus("SUCCESS", TerminalUtils.StatusIcon.SUCCESS);
            TerminalUtils.println();
            TerminalUtils.printStatus("Logged in successfully", TerminalUtils.StatusIcon.SUCCESS);
            TerminalUtils.printStatus("Credentials saved to: " + getConfigFilePath(), TerminalUtils.StatusIcon.INFO);
            TerminalUtils.println();

            return true;

        } catch (AnkaSecureSdkException e) {
            TerminalUtils.printStatus("FAILED", TerminalUtils.StatusIcon.ERROR);
            TerminalUtils.println();
            TerminalUtils.printStatus("Authentication failed: " + formatConnectionError(e), TerminalUtils.StatusIcon.ERROR);
            TerminalUtils.println();
            TerminalUtils.printStatus("Please verify your credentials and try again.", TerminalUtils.StatusIcon.INFO);
            input.pressEnterToContinue();
            return false;
        } catch (Exception e) {
            TerminalUtils.printStatus("FAILED", TerminalUtils.StatusIcon.ERROR);
            TerminalUtils.println();
            TerminalUtils.printStatus("Error saving credentials: " + SdkErrorHandler.extractMessage(e), TerminalUtils.StatusIcon.ERROR);
            input.pressEnterToContinue();
            return false;
        }
    }

    /**
     * Turns an SDK exception into a user hint. A TokenRevokedException is matched by type first.
     * Otherwise the raw message is searched for substrings in a fixed order, and the first match
     * wins. For example, "javax.net.ssl.SSLHandshakeException: PKIX path building failed" gives
     * the TLS hint, and a message holding both "Connection refused" and "SSL" also gives the TLS
     * hint because that check runs first. With no match, the SdkErrorHandler text is returned.
     */
    static String formatConnectionError(AnkaSecureSdkException e) {
        // A revoked or expired token is recognised by the exception type,
        // not by its message text.
        if (e instanceof TokenRevokedException) {
            return "Your session is no longer valid — the access token was revoked"
                    + " or has expired. Please re-authenticate.";
        }

        String message = e.getMessage();
        // A null message becomes empty, so the contains checks below cannot throw and fall through
        // to the default.
        if (message == null) message = "";

        // SSL/TLS errors
        if (message.contains("SSLHandshakeException") || message.contains("SSL") || message.contains("PKIX")) {
            return "SSL/TLS error. Try enabling 'Skip TLS verification' for self-signed certificates.";
        }

        // Connection errors
        if (message.contains("Connection refused") || message.contains("ConnectException")) {
            return "Connection refused. The server may be down or the URL is incorrect.";
        }

        // Host not found
        if (message.contains("UnknownHostException") || message.contains("Unable to resolve host")) {
            return "Unable to resolve server address. Please check the URL and your network connection.";
        }

        // Timeout
        if (message.contains("SocketTimeoutException") || message.contains("connect timed out")) {
            return "Connection timed out. The server is not responding.";
        }

        // Authentication errors
        if (message.contains("401") || message.contains("Unauthorized")) {
            return "Invalid credentials. Please check your Client ID and Client Secret.";
        }

        // Default: return the extracted error message
        return SdkErrorHandler.extractMessage(e);
    }

    /**
     * Resolved with a null argument on every call. saveProperties and the status screens all use
     * this same path, so they agree on the file.
     */
    private String getConfigFilePath() {
        return CliIo.resolveConfigPath(null);
    }

    private String getServerUrl() {
        String scheme = props.getProperty("openapi.scheme", "https");
        String host = props.getProperty("openapi.host", "localhost");
        String port = props.getProperty("openapi.port", "443");
        return scheme + "://" + host + ":" + port;
    }

    /**
     * Defaults are applied only when the file does not exist yet, so an existing file keeps its
     * settings. The whole props set is then written, including the new credential after login or
     * its removal after logout.
     */
    private void saveProperties() {
        File outFile = new File(getConfigFilePath());
        if (!outFile.exists()) {
            CliConfigFile.applyNewFileDefaults(props);
        }
        CliConfigFile.write(outFile, props);
    }

    /**
     * Runs until option 0 or a cancelled prompt sets running to false. The choice is requested in
     * the range 0 to 9, and the switch covers every value in it. A fresh SessionContext is made on
     * each pass, even for options that do not use it.
     */
    private void mainMenuLoop() {
        while (running) {
            TerminalUtils.clearScreen();
            displayMainMenu();

            Integer choice = input.readIntWithCancel("Select option [0-9]: ", 0, 9);
            if (choice == null) {
                running = false;
                // continue re-checks the loop condition, which is now false, so the loop ends
                // without dispatching.
                continue;
            }
            SessionContext ctx = createSessionContext();

            switch (choice) {
                case 1 -> authenticationMenu();
                // Uses the sdk field directly instead of the context.
                case 2 -> AlgorithmHelper.displayAllAlgorithms(sdk, input);
                case 3 -> keyBrowsingHandler.showMenu(ctx);
                case 4 -> encryptionHandler.showMenu(ctx);
                case 5 -> signaturesMenu();
                case 6 -> combinedOpsHandler.showMenu(ctx);
                case 7 -> streamingHandler.showMenu(ctx);
                case 8 -> pkcs7Handler.showMenu(ctx);
                case 9 -> utilitiesMenu();
                case 0 -> running = false;
            }
        }
    }

    private void displayMainMenu() {
        TerminalUtils.println();
        TerminalUtils.printHeader("AnkaSecure Crypto CLI");
        TerminalUtils.println();
        TerminalUtils.println("  Post-Quantum Cryptography Command-Line Interface");
        // The version is read from the manifest each time the menu is redrawn.
        TerminalUtils.println("  Version " + new ManifestVersionProvider().implementationVersion());
        TerminalUtils.println();
        TerminalUtils.printSeparator();
        TerminalUtils.println();

        TerminalUtils.printStyled("  \u250c\u2500 GETTING STARTED \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.println("  \u2502  1. Authentication & Setup                              \u2502");
        TerminalUtils.println("  \u2502  2. View Supported Algorithms (Hybrid/PQC/Classical)    \u2502");
        TerminalUtils.printStyled("  \u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.println();

        TerminalUtils.printStyled("  \u250c\u2500 KEYS \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.println("  \u2502  3. View Keys                                           \u2502");
        TerminalUtils.println("  \u2502     \u2192 List and inspect available keys                   \u2502");
        TerminalUtils.printStyled("  \u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.println();

        TerminalUtils.printStyled("  \u250c\u2500 CRYPTOGRAPHIC OPERATIONS (Small Files < 5MB) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.println("  \u2502  4. Encryption & Decryption                             \u2502");
        TerminalUtils.println("  \u2502  5. Digital Signatures                                  \u2502");
        TerminalUtils.println("  \u2502  6. Combined Operations (Sign+Encrypt)                  \u2502");
        TerminalUtils.printStyled("  \u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.println();

        TerminalUtils.printStyled("  \u250c\u2500 LARGE FILE OPERATIONS (Streaming >= 5MB) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.println("  \u2502  7. Streaming Operations                                \u2502");
        TerminalUtils.println("  \u2502     \u2192 Encryption, signatures, combined(memory-efficient)\u2502");
        TerminalUtils.printStyled("  \u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.println();

        TerminalUtils.printStyled("  \u250c\u2500 MIGRATION & INTEROPERABILITY \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.println("  \u2502  8. PKCS#7/CMS Migration & Conversion                   \u2502");
        TerminalUtils.println("  \u2502     \u2192 Convert existing formats to PQC                   \u2502");
        TerminalUtils.printStyled("  \u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.println();

        TerminalUtils.printStyled("  \u250c\u2500 UTILITIES \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.println("  \u2502  9. Utilities & Information                             \u2502");
        TerminalUtils.printStyled("  \u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.println();

        TerminalUtils.println("  0. Exit");
        TerminalUtils.println();
        TerminalUtils.printSeparator();
    }

    /**
     * Submenu pattern shared with signaturesMenu and utilitiesMenu: push the title, loop until 0
     * or cancel, then pop. The pop after the loop keeps the stack balanced; a return from inside
     * the loop would leave the title on the stack.
     */
    private void authenticationMenu() {
        navigationStack.push("Authentication & Setup");

        while (true) {
            TerminalUtils.clearScreen();
            displayBreadcrumb();
            TerminalUtils.println();

            TerminalUtils.println("  1. View Current Session");
            TerminalUtils.println("  2. Re-authenticate (Login)");
            TerminalUtils.println("  3. Logout");
            TerminalUtils.println();
            TerminalUtils.println("  0. Back to Main Menu");
            TerminalUtils.println();
            TerminalUtils.printSeparator();

            Integer choice = input.readIntWithCancel("Select option [0-3]: ", 0, 3);
            // Both cancel (null) and 0 leave the submenu through the pop below.
            if (choice == null || choice == 0) break;

            switch (choice) {
                case 1 -> viewCurrentSession();
                case 2 -> reAuthenticate();
                case 3 -> logout();
            }
        }

        navigationStack.pop();
    }

    /**
     * Builds its report from the isAuthenticated flag and props only. No server call is made, so
     * it shows the last known state.
     */
    private void viewCurrentSession() {
        TerminalUtils.clearScreen();
        TerminalUtils.println();
        TerminalUtils.printHeader("Current Session");
        TerminalUtils.println();

        if (isAuthenticated) {
            TerminalUtils.printStatus("Authenticated", TerminalUtils.StatusIcon.SUCCESS);
            TerminalUtils.println();
            TerminalUtils.println("  Server:      " + getServerUrl());
            TerminalUtils.println("  Credentials: Initialized and encrypted");
            TerminalUtils.println("  Location:    " + getConfigFilePath());
            TerminalUtils.println("  Encryption:  AES-256-GCM with PBKDF2 (150,000 iterations)");
        } else {
            TerminalUtils.printStatus("Not authenticated", TerminalUtils.StatusIcon.WARNING);
            TerminalUtils.println();
            TerminalUtils.println("  Please login to access cryptographic operations.");
        }

        TerminalUtils.println();
        input.pressEnterToContinue();
    }

    /**
     * A failed or cancelled wizard prints nothing more here, because promptForInitialization has
     * already restored the previous props.
     */
    private void reAuthenticate() {
        if (promptForInitialization(true)) {
            TerminalUtils.printStatus("Re-authentication successful!", TerminalUtils.StatusIcon.SUCCESS);
        }
    }

    /**
     * Requires either a live session or stored credentials; otherwise it reports that the user is
     * not logged in. On confirmation it removes the native client-secret credential from props and
     * rewrites the file.
     */
    private void logout() {
        TerminalUtils.clearScreen();
        TerminalUtils.println();
        TerminalUtils.printHeader("Logout");
        TerminalUtils.println();

        if (!isAuthenticated && !CliIo.hasStoredCredentials(props)) {
            TerminalUtils.printStatus("You are not logged in.", TerminalUtils.StatusIcon.INFO);
            input.pressEnterToContinue();
            return;
        }

        // The default answer is no, and null is treated the same way.
        Boolean confirm = input.confirm("Are you sure you want to logout? This will clear your saved credentials.", false);
        if (confirm == null || !confirm) {
            TerminalUtils.printStatus("Logout cancelled.", TerminalUtils.StatusIcon.INFO);
            input.pressEnterToContinue();
            return;
        }

        try {
            CliConfigFile.removeStoredCredential(props, TokenSourceChain.Link.NATIVE_CLIENT_SECRET);
            saveProperties();
            // Cleared only after the save has succeeded. If saving throws, the flag keeps its
            // value and the error is shown instead.
            isAuthenticated = false;

            TerminalUtils.println();
            TerminalUtils.printStatus("Logged out successfully.", TerminalUtils.StatusIcon.SUCCESS);
            TerminalUtils.println("  Credentials have been removed from: " + getConfigFilePath());
            TerminalUtils.println();
            TerminalUtils.println("  You will be prompted to login on next operation.");
        } catch (Exception e) {
            TerminalUtils.println();
            TerminalUtils.printStatus("Error during logout: " + SdkErrorHandler.extractMessage(e), TerminalUtils.StatusIcon.ERROR);
        }

        TerminalUtils.println();
        input.pressEnterToContinue();
    }

    /**
     * Prints a header, then hands the listing to AlgorithmHelper with the current sdk.
     */
    private void viewSupportedAlgorithms() {
        TerminalUtils.clearScreen();
        TerminalUtils.println();
        TerminalUtils.printHeader("Supported Algorithms");
        TerminalUtils.println();

        AlgorithmHelper.displayAllAlgorithms(sdk, input);
    }

    /**
     * Prints fixed text only; nothing here reads props or the config file.
     */
    private void viewCredentialStatus() {
        TerminalUtils.clearScreen();
        TerminalUtils.println();
        TerminalUtils.printHeader("Credential Status");
        TerminalUtils.println();

        TerminalUtils.printStatus("Credentials are initialized and encrypted", TerminalUtils.StatusIcon.SUCCESS);
        TerminalUtils.println();
        TerminalUtils.println("  Location: ~/.ankasecure-crypto/config.properties");
        TerminalUtils.println("  Encryption: AES-256-GCM with PBKDF2 (150,000 iterations)");
        TerminalUtils.println();

        input.pressEnterToContinue();
    }

    /**
     * Same push/loop/pop pattern. Options 1 to 3 run workflow objects, and option 4 runs the local
     * external-key wizard.
     */
    private void signaturesMenu() {
        navigationStack.push("Digital Signatures");

        while (true) {
            TerminalUtils.clearScreen();
            displayBreadcrumb();
            TerminalUtils.println();

            TerminalUtils.println("  1. Sign File");
            TerminalUtils.println("  2. Verify Signature");
            TerminalUtils.println("  3. Re-sign File (Key Rotation)");
            TerminalUtils.println("  4. Verify with External Public Key");
            TerminalUtils.println();
            TerminalUtils.println("  0. Back");
            TerminalUtils.println();
            TerminalUtils.printSeparator();

            Integer choice = input.readIntWithCancel("Select option [0-4]: ", 0, 4);
            if (choice == null || choice == 0) break;

            switch (choice) {
                case 1 -> signFile();
                case 2 -> verifySignature();
                case 3 -> resignFile();
                case 4 -> verifyWithPublicKey();
            }
        }

        navigationStack.pop();
    }

    /**
     * Each call creates a new workflow object and passes it a context that holds the current sdk.
     */
    private void signFile() {
        SignWorkflow workflow = new SignWorkflow();
        workflow.execute(createSessionContext());
    }

    private void verifySignature() {
        VerifyWorkflow workflow = new VerifyWorkflow();
        workflow.execute(createSessionContext());
    }

    private void resignFile() {
        ResignWorkflow workflow = new ResignWorkflow();
        workflow.execute(createSessionContext());
    }

    /**
     * Five-step wizard: key type, algorithm, public key JSON, detached signature and data file.
     * One SDK call then verifies with the supplied key instead of a key stored on the server. A
     * cancel at any prompt returns at once without a pause. File load errors pause and then
     * return. Server and other errors fall through to the final pause.
     */
    private void verifyWithPublicKey() {
        TerminalUtils.clearScreen();
        TerminalUtils.println();
        TerminalUtils.printHeader("Verify with External Public Key");
        TerminalUtils.println();

        TerminalUtils.printStatus("This feature verifies without server-side key lookup", TerminalUtils.StatusIcon.INFO);
        TerminalUtils.println();
        TerminalUtils.println("You provide: kty, alg, public key file (JSON), signature file, and data file");
        TerminalUtils.println();

        try {
            // Any exception while fetching this list is reported by the catch blocks at the end of
            // the method.
            List<AlgorithmInfo> algorithms = AlgorithmHelper.getSupportedAlgorithms(sdk);
            if (algorithms.isEmpty()) {
                TerminalUtils.printStatus("No algorithms available.", TerminalUtils.StatusIcon.ERROR);
                input.pressEnterToContinue();
                return;
            }

            // Step 1: Select Key Type
            WizardHelper.displayStepHeader(1, 5, "Key Type");
            // LinkedHashSet removes duplicate key types and keeps the server's order. For example,
            // entries ML-DSA{sign,verify}, ML-KEM{encrypt,decrypt}, ML-DSA{sign,verify} and
            // SLH-DSA{sign} give [ML-DSA, SLH-DSA].
            Set<String> signatureKtys = new LinkedHashSet<>();
            for (AlgorithmInfo alg : algorithms) {
                List<String> ops = alg.getKeyOps();
                if (ops != null && (ops.contains("sign") || ops.contains("verify"))) {
                    signatureKtys.add(alg.getKty());
                }
            }
            // Fallback: when no algorithm lists sign or verify, or every keyOps is null, all key
            // types are offered instead of an empty menu.
            if (signatureKtys.isEmpty()) {
                for (AlgorithmInfo alg : algorithms) {
                    signatureKtys.add(alg.getKty());
                }
            }

            TerminalUtils.println("Select key type:");
            TerminalUtils.println();

            List<String> ktyList = new ArrayList<>(signatureKtys);
            for (int i = 0; i < ktyList.size(); i++) {
                String kty = ktyList.get(i);
                String description = getKeyTypeDescription(kty);
                TerminalUtils.println(String.format("  %d. %s - %s", i + 1, kty, description));
            }
            TerminalUtils.println();

            // Menu numbers start at 1, so the list index is the choice minus one. A null return
            // means cancel.
            Integer ktyChoice = input.readIntWithCancel("Enter choice [1-" + ktyList.size() + ", 'cancel'=back]: ", 1, ktyList.size());
            if (ktyChoice == null) return;
            String selectedKty = ktyList.get(ktyChoice - 1);

            // Step 2: Select Algorithm
            WizardHelper.displayStepHeader(2, 5, "Algorithm");
            // Keeps only the entries whose kty equals the chosen one. The empty check below is a
            // guard, since the chosen kty was taken from this same list.
            List<AlgorithmInfo> filteredAlgs = algorithms.stream()
                    .filter(alg -> selectedKty.equals(alg.getKty()))
                    .collect(Collectors.toList());

            if (filteredAlgs.isEmpty()) {
                TerminalUtils.printStatus("No algorithms found for key type: " + selectedKty, TerminalUtils.StatusIcon.ERROR);
                input.pressEnterToContinue();
                return;
            }

            TerminalUtils.println("Select algorithm for " + selectedKty + ":");
            TerminalUtils.println();

            for (int i = 0; i < filteredAlgs.size(); i++) {
                AlgorithmInfo alg = filteredAlgs.get(i);
                String display = String.format("  %d. %s", i + 1, alg.getAlg());
                if (alg.getSecurityLevel() != null) {
                    display += " (" + alg.getSecurityLevel() + "-bit security)";
                }
                // Marks the second entry as recommended when there are at least two, and otherwise
                // the only one. A size of 3 gives index 1, shown as "2."; a size of 1 gives index
                // 0.
                if (i == Math.min(1, filteredAlgs.size() - 1)) {
                    display += " [Recommended]";
                }
                TerminalUtils.println(display);
            }
            TerminalUtils.println();

            Integer algChoice = input.readIntWithCancel("Enter choice [1-" + filteredAlgs.size() + ", 'cancel'=back]: ", 1, filteredAlgs.size());
            if (algChoice == null) return;
            // Only the algorithm name is kept. The security level shown above is for display only.
            String selectedAlg = filteredAlgs.get(algChoice - 1).getAlg();

            // Step 3: Public Key File
            WizardHelper.displayStepHeader(3, 5, "Public Key File");
            TerminalUtils.println("Provide path to JSON file containing the exported public key.");
            TerminalUtils.println("Expected format: { \"publicKey\": \"<base64>\" }");
            TerminalUtils.println();

            // A null path means cancel, and the method returns.
            Path publicKeyPath = input.readExistingFilePathWithCancel("Public key JSON file: ");
            if (publicKeyPath == null) return;

            // Parse the public key file
            String publicKey;
            try {
                // Unknown JSON fields are ignored, so a fuller export with extra properties still
                // parses as long as it has publicKey. Registering JavaTimeModule lets any
                // java.time fields of the model deserialize.
                ObjectMapper mapper = new ObjectMapper()
                        .registerModule(new JavaTimeModule())
                        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                PublicKeyMaterial material = mapper.readValue(Files.readAllBytes(publicKeyPath), PublicKeyMaterial.class);
                publicKey = material.getPublicKey();
                // A missing or blank publicKey stops the wizard with an error rather than sending
                // an empty key.
                if (publicKey == null || publicKey.isBlank()) {
                    TerminalUtils.printStatus("No publicKey field found in JSON file", TerminalUtils.StatusIcon.ERROR);
                    input.pressEnterToContinue();
                    return;
                }
                TerminalUtils.printStatus("Public key loaded successfully", TerminalUtils.StatusIcon.SUCCESS);
            } catch (Exception e) {
                TerminalUtils.printStatus("Error reading public key file: " + SdkErrorHandler.extractMessage(e), TerminalUtils.StatusIcon.ERROR);
                input.pressEnterToContinue();
                return;
            }

            // Step 4: Signature File
            WizardHelper.displayStepHeader(4, 5, "Signature File");
            TerminalUtils.println("Provide path to the detached signature file (.sig).");
            TerminalUtils.println();

            Path signaturePath = input.readExistingFilePathWithCancel("Signature file: ");
            if (signaturePath == null) return;

            // Read signature as base64
            String signatureBase64;
            try {
                // The signature file is read as raw bytes and Base64-encoded for the SDK, so a
                // binary signature file is expected. A 3-byte file becomes 4 Base64 characters. A
                // file that already holds Base64 text would be encoded a second time.
                byte[] sigBytes = Files.readAllBytes(signaturePath);
                signatureBase64 = Base64.getEncoder().encodeToString(sigBytes);
                TerminalUtils.printStatus("Signature file loaded (" + sigBytes.length + " bytes)", TerminalUtils.StatusIcon.SUCCESS);
            } catch (Exception e) {
                TerminalUtils.printStatus("Error reading signature file: " + SdkErrorHandler.extractMessage(e), TerminalUtils.StatusIcon.ERROR);
                input.pressEnterToContinue();
                return;
            }

            // Step 5: Data File
            WizardHelper.displayStepHeader(5, 5, "Data File");
            TerminalUtils.println("Provide path to the original data file that was signed.");
            TerminalUtils.println();

            // The data file is only located here. Its path is handed to the SDK rather than read
            // into memory in this method.
            Path dataPath = input.readExistingFilePathWithCancel("Data file: ");
            if (dataPath == null) return;

            // Confirm
            TerminalUtils.println();
            TerminalUtils.printSeparator();
            TerminalUtils.println();
            TerminalUtils.println("  Key Type: " + selectedKty);
            TerminalUtils.println("  Algorithm: " + selectedAlg);
            TerminalUtils.println("  Public Key: " + publicKeyPath.getFileName());
            TerminalUtils.println("  Signature: " + signaturePath.getFileName());
            TerminalUtils.println("  Data File: " + dataPath.getFileName());
            TerminalUtils.println();

            // The default answer is yes; null or no cancels with a message and a pause.
            Boolean proceed = input.confirm("Proceed with verification?", true);
            if (proceed == null || !proceed) {
                TerminalUtils.printStatus("Verification cancelled.", TerminalUtils.StatusIcon.INFO);
                input.pressEnterToContinue();
                return;
            }

            // Execute verification
            TerminalUtils.println();
            TerminalUtils.printStatus("Verifying signature...", TerminalUtils.StatusIcon.INFO);

            // Key type, algorithm and public key are passed as strings and the signature as
            // Base64. Whether the signature is valid comes back in the result object and picks the
            // message below.
            VerifySignatureResult result = sdk.verifySignatureUtilityStream(
                    selectedKty, selectedAlg, publicKey, signatureBase64, dataPath);

            // Display result
            TerminalUtils.println();
            if (result.isValid()) {
                TerminalUtils.printStatus("Signature is VALID!", TerminalUtils.StatusIcon.SUCCESS);
            } else {
                TerminalUtils.printStatus("Signature is INVALID!", TerminalUtils.StatusIcon.ERROR);
            }

            TerminalUtils.println();
            // Signer details are printed whether the signature was valid or not.
            ResultDisplayer.displaySigners("sectionSigners", result.getSignatureResults());

            // Both a null warning list and an empty one are skipped.
            if (result.getWarnings() != null && !result.getWarnings().isEmpty()) {
                TerminalUtils.println();
                TerminalUtils.printStatus("Warnings:", TerminalUtils.StatusIcon.WARNING);
                for (CryptoWarning warning : result.getWarnings()) {
                    TerminalUtils.println("  - " + warning.message());
                }
            }

        } catch (AnkaSecureSdkException e) {
            TerminalUtils.println();
            TerminalUtils.printStatus("Verification error: " + SdkErrorHandler.extractMessage(e), TerminalUtils.StatusIcon.ERROR);
        } catch (Exception e) {
            TerminalUtils.println();
            TerminalUtils.printStatus("Unexpected error: " + SdkErrorHandler.extractMessage(e), TerminalUtils.StatusIcon.ERROR);
        }

        TerminalUtils.println();
        input.pressEnterToContinue();
    }

    /**
     * Same push/loop/pop pattern as the other submenus, with two options.
     */
    private void utilitiesMenu() {
        navigationStack.push("Utilities & Information");

        while (true) {
            TerminalUtils.clearScreen();
            displayBreadcrumb();
            TerminalUtils.println();

            TerminalUtils.println("  1. View Connection Info");
            TerminalUtils.println("  2. Clear Algorithm Cache");
            TerminalUtils.println();
            TerminalUtils.println("  0. Back");
            TerminalUtils.println();
            TerminalUtils.printSeparator();

            Integer choice = input.readIntWithCancel("Select option [0-2]: ", 0, 2);
            if (choice == null || choice == 0) break;

            switch (choice) {
                case 1 -> viewConnectionInfo();
                case 2 -> clearAlgorithmCache();
            }
        }

        navigationStack.pop();
    }

    /**
     * Prints fixed text. Unlike viewCurrentSession, it neither reads the server from props nor
     * contacts it.
     */
    private void viewConnectionInfo() {
        TerminalUtils.clearScreen();
        TerminalUtils.println();
        TerminalUtils.printHeader("Connection Information");
        TerminalUtils.println();

        TerminalUtils.printStatus("Connected to AnkaSecure API", TerminalUtils.StatusIcon.SUCCESS);
        TerminalUtils.println();
        TerminalUtils.println("  Configuration: ~/.ankasecure-crypto/config.properties");
        TerminalUtils.println("  API Endpoint: (from SDK configuration)");
        TerminalUtils.println();

        input.pressEnterToContinue();
    }

    /**
     * Delegates to AlgorithmHelper.clearCache and fetches nothing itself.
     */
    private void clearAlgorithmCache() {
        TerminalUtils.clearScreen();
        TerminalUtils.println();
        TerminalUtils.printHeader("Clear Algorithm Cache");
        TerminalUtils.println();

        AlgorithmHelper.clearCache();

        TerminalUtils.printStatus("Algorithm cache cleared", TerminalUtils.StatusIcon.SUCCESS);
        TerminalUtils.println();
        TerminalUtils.println("  Next algorithm query will fetch from server");
        TerminalUtils.println();

        input.pressEnterToContinue();
    }

    /**
     * Runs in start before authentication. It shows the configured server when the CLI is
     * initialized, and a first-time notice otherwise.
     */
    private void displayWelcome() {
        TerminalUtils.clearScreen();

        TerminalUtils.printStyled("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.printStyled("       AnkaSecure Cryptographic Operations Console", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.printStyled("                Interactive Mode - Version " + new ManifestVersionProvider().implementationVersion(), TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.printStyled("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.println();

        if (CliIo.isCliInitialized(props)) {
            // getServerUrl fills in defaults and so always returns a non-empty string. The server
            // line therefore prints whenever the CLI is initialized.
            String serverUrl = getServerUrl();
            if (serverUrl != null && !serverUrl.isEmpty()) {
                TerminalUtils.printStatus("Server: " + serverUrl, TerminalUtils.StatusIcon.INFO);
            }
            if (isAuthenticated) {
                TerminalUtils.printStatus("Authenticated", TerminalUtils.StatusIcon.SUCCESS);
            }
        } else {
            TerminalUtils.printStatus("Welcome! First time setup required.", TerminalUtils.StatusIcon.INFO);
        }

        TerminalUtils.println();
        TerminalUtils.printSeparator();
        TerminalUtils.println();
    }

    /**
     * Used on both exits from start, before the terminal is closed.
     */
    private void displayGoodbye() {
        TerminalUtils.clearScreen();

        TerminalUtils.printStyled("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.printStyled("     Thank you for using AnkaSecure Crypto CLI", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.printStyled("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550", TerminalUtils.Color.CYAN, TerminalUtils.Style.BOLD);
        TerminalUtils.println();
    }

    /**
     * Stack iteration starts from the first element pushed, so entering Digital Signatures prints
     * "Main Menu > Digital Signatures". With an empty stack, as on the main menu, nothing is
     * printed.
     */
    private void displayBreadcrumb() {
        if (!navigationStack.isEmpty()) {
            TerminalUtils.println();
            String breadcrumb = "Main Menu";
            for (String level : navigationStack) {
                breadcrumb += " > " + level;
            }
            TerminalUtils.printStyled(breadcrumb, TerminalUtils.Color.BRIGHT_BLACK, TerminalUtils.Style.NORMAL);
        }
    }

    /**
     * Upper-casing makes the lookup case-insensitive, so "ml-dsa" and "ML-DSA" get the same text.
     * Unlisted types fall back to "Algorithm: " plus the original value, and null gives "Unknown".
     */
    private String getKeyTypeDescription(String kty) {
        if (kty == null) return "Unknown";

        return switch (kty.toUpperCase()) {
            case "ML-KEM" -> "Quantum-resistant encryption (ML-KEM/Kyber)";
            case "ML-DSA" -> "Quantum-resistant signatures (ML-DSA/Dilithium)";
            case "SLH-DSA" -> "Hash-based signatures (SLH-DSA/SPHINCS+)";
            case "FALCON" -> "Quantum-resistant signatures (FALCON)";
            case "XMSS", "LMS" -> "Stateful hash-based signatures";
            case "HQC" -> "HQC (NIST backup selection)";
            case "FRODO" -> "FrodoKEM (conservative LWE)";
            case "CMCE" -> "Classic McEliece (code-based)";
            case "BIKE" -> "BIKE (code-based)";
            case "SABER" -> "SABER (Module-LWR)";
            case "NTRU", "NTRUPRIME" -> "NTRU (lattice-based)";
            case "SMAUG-T" -> "SMAUG-T (Korean KpqC lattice KEM, experimental)";
            case "RSA" -> "Traditional RSA (encryption/signatures)";
            case "EC", "ECDSA" -> "Traditional elliptic curve";
            case "OCT" -> "Symmetric encryption/MAC";
            case "SM2" -> "Chinese SM2 (digital signatures)";
            case "GOST-EC" -> "Russian GOST R 34.10-2012";
            default -> "Algorithm: " + kty;
        };
    }

    /**
     * Decodes the Base64 key, hashes it with SHA-256 and keeps the first 8 of the 32 hash bytes as
     * 16 lowercase hex digits. A hash starting 0a ff gives "SHA256:0aff" followed by 12 more
     * digits and "...". Null or empty input yields "N/A". Invalid Base64 throws
     * IllegalArgumentException, which is caught below and turned into an error string.
     */
    private String calculateFingerprint(String publicKeyBase64) {
        if (publicKeyBase64 == null || publicKeyBase64.isEmpty()) {
            return "N/A";
        }
        try {
            byte[] keyBytes = Base64.getDecoder().decode(publicKeyBase64);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(keyBytes);

            StringBuilder sb = new StringBuilder("SHA256:");
            for (int i = 0; i < Math.min(8, hash.length); i++) {
                // %02x pads each byte to two digits. For a negative byte, Java's Formatter adds
                // 256, so (byte) -1 prints as ff.
                sb.append(String.format("%02x", hash[i]));
            }
            sb.append("...");
            return sb.toString();
        } catch (Exception e) {
            return "Error calculating fingerprint";
        }
    }
}
