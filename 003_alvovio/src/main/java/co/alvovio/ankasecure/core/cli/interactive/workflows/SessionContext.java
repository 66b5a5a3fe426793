package co.alvovio.ankasecure.core.cli.interactive.workflows;

import co.alvovio.ankasecure.cli.common.interactive.InputReader;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;

import java.util.Properties;
import java.util.Stack;

/**
 * The state one menu selection works with: the authenticated SDK, the shared input reader, the
 * CLI properties and the breadcrumb stack of the interactive mode.
 */
public class SessionContext {

    private final AuthenticatedSdk sdk;
    private final InputReader inputReader;
    private final Properties properties;
    /**
     * The interactive mode's own stack, not a copy. A handler that pushes a level must pop it
     * when its menu ends, or the breadcrumb keeps showing it.
     */
    private final Stack<String> navigationStack;

    public SessionContext(AuthenticatedSdk sdk, InputReader inputReader, Properties properties,
                          Stack<String> navigationStack) {
        this.sdk = sdk;
        this.inputReader = inputReader;
        this.properties = properties;
        this.navigationStack = navigationStack;
    }

    public AuthenticatedSdk getSdk() { return sdk; }

    public InputReader getInputReader() { return inputReader; }

    public Properties getProperties() { return properties; }

    public Stack<String> getNavigationStack() { return navigationStack; }
}
