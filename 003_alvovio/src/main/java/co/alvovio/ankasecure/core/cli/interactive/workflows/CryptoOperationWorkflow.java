package co.alvovio.ankasecure.core.cli.interactive.workflows;

import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;
import co.alvovio.ankasecure.core.cli.interactive.ui.ResultDisplayer;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;

/**
 * Abstract workflow for cryptographic operations (sign, encrypt, etc.).
 * 
 * <p>Implements the Template Method pattern to eliminate duplication across
 * encrypt, decrypt, sign, verify, and resign workflows. Subclasses define
 * the specific steps while the base class handles the common execution flow:
 * <ol>
 * <li>Clear screen and show header</li>
 * <li>Collect user inputs</li>
 * <li>Perform the operation</li>
 * <li>Display results</li>
 * <li>Pause for user to read output</li>
 * </ol>
 * 
 * @param <T> the type of result returned by the operation
 */
public abstract class CryptoOperationWorkflow<T> {
    
    /**
     * Executes the cryptographic operation workflow using the Template Method pattern.
     * 
     * <p>This method defines the invariant structure of all crypto operations:
     * <ol>
     * <li>Clear screen and show operation header</li>
     * <li>Collect inputs from user (algorithm-specific)</li>
     * <li>Perform cryptographic operation via SDK</li>
     * <li>Display results (algorithm-specific)</li>
     * <li>Pause for user to read output</li>
     * </ol>
     * 
     * <p>The user can cancel at any input step, which will exit gracefully
     * without error messages.
     */
    public final void execute(SessionContext context) {
        // startOperation is inside the try, so a failure while clearing the screen or printing the
        // header is shown through displayError like any SDK failure. The finally pause still runs.
        try {
            startOperation(context);
            
            // Collect algorithm-specific inputs
            OperationInputs inputs = collectInputs(context);
            // Null is the only cancel signal. Returning here skips performOperation and
            // displayResult and shows no error, but the finally block still prints a blank line
            // and waits for Enter.
            if (inputs == null) {
                // User cancelled during input collection
                return;
            }
            
            // Perform the operation via SDK
            T result = performOperation(inputs, context.getSdk());
            
            // Display algorithm-specific results
            displayResult(result, inputs, context);
            
        } catch (Exception e) {
            // Unified error handling across all crypto operations
            ResultDisplayer.displayError(extractErrorMessage(e));
        } finally {
            // Always pause for user to read output or error message
            TerminalUtils.println();
            // Runs on success, cancel and error alike, so the last output stays visible until
            // Enter. If displayError itself throws, this still runs before that exception leaves
            // execute.
            context.getInputReader().pressEnterToContinue();
        }
    }
    
    /**
     * Hook method called before starting the operation.
     * Default implementation clears screen and shows operation header.
     * 
     * @param context the session context containing SDK and utilities
     */
    protected void startOperation(SessionContext context) {
        // Goes through the overridable clearScreen hook rather than TerminalUtils directly, so a
        // subclass can change clearing without rewriting the header steps.
        clearScreen();
        TerminalUtils.println();
        TerminalUtils.printHeader(getOperationName());
        TerminalUtils.println();
    }
    
    /**
     * Collects all required inputs from the user for this operation.
     * 
     * <p>This method should use the session context's input reader and helpers
     * to gather the operation-specific parameters (key ID, file paths, algorithms, etc.).
     * 
     * <p>If the user cancels at any point, this method should return {@code null}
     * to gracefully exit the workflow.
     * 
     * @param context the session context containing SDK and utilities
     * @return the collected inputs, or {@code null} if user cancelled
     * @throws Exception if input collection fails
     */
    protected abstract OperationInputs collectInputs(SessionContext context) throws Exception;
    
    /**
     * Performs the cryptographic operation using the SDK.
     * 
     * @param inputs the inputs collected from the user
     * @param sdk the authenticated SDK instance
     * @return the operation result
     * @throws Exception if the operation fails
     */
    protected abstract T performOperation(OperationInputs inputs, AuthenticatedSdk sdk) throws Exception;
    
    /**
     * Displays the operation result to the user.
     * 
     * <p>Implementations should use {@link ResultDisplayer} to show the result
     * in a clear, formatted way.
     * 
     * @param result the operation result
     * @param inputs the inputs used (for displaying file names, etc.)
     * @param context the session context
     */
    protected abstract void displayResult(T result, OperationInputs inputs, SessionContext context);
    
    /**
     * Returns the human-readable name of this operation for display in headers.
     * 
     * @return operation name (e.g., "Encrypt File", "Sign File")
     */
    protected abstract String getOperationName();
    
    /**
     * Extracts a clean error message from the exception.
     * 
     * <p>Default implementation returns the exception message, or the
     * exception's string form when the message is missing or empty.
     * Can be overridden for custom error message extraction.
     * 
     * @param e the exception thrown during execution
     * @return a user-friendly error message
     */
    protected String extractErrorMessage(Exception e) {
        // A null or empty message falls back to toString. A NullPointerException with no message,
        // for example, shows as "java.lang.NullPointerException" instead of a blank error.
        String message = e.getMessage();
        return (message != null && !message.isEmpty()) ? message : e.toString();
    }
    
    /**
     * Clears the terminal screen.
     */
    protected void clearScreen() {
        TerminalUtils.clearScreen();
    }
}
