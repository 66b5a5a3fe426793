/*
 * Base class for business subcommands. Picocli calls `call()`, which runs `business()` and turns
 * each kind of exception into a user message and an exit code. `ctx()` lazily loads configuration
 * and refuses to go on unless the CLI is initialised. It then authenticates once per command
 * instance, applying the root's `--tenant` override, and `outputSdk` builds on that result.
 * Subclasses supply `business()` and `commandName()`, and the name "init" also switches off the
 * initialisation check and authentication.
 */
package co.alvovio.ankasecure.core.cli.base;

import co.alvovio.ankasecure.core.cli.AnkaSecureCLI;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.ankasecure.core.cli.util.SdkErrorHandler;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.DestinationExistsException;
import co.alvovio.ankasecure.sdk.exception.StreamIntegrityException;

import java.text.MessageFormat;
import java.util.Properties;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Base class for all business sub‑commands.
 */
public abstract class BaseCmd implements Callable<Integer> {
    @CommandLine.Spec
    public CommandLine.Model.CommandSpec spec;
    @CommandLine.ParentCommand
    public AnkaSecureCLI root;
    @CommandLine.Option(names = "--config-path", paramLabel = "< file>", description = "Override cli.properties location")
    protected String overrideConfigPath;
    /**
     * Cached after the first `ctx()` call, so every later call in the same command reuses one
     * properties set and one SDK.
     */
    private Context ctx;

    /**
     * Lazy‑init: parse properties, authenticate, return SDK wrapper.
     */
    protected Context ctx() throws AnkaSecureSdkException {
        if (ctx == null) {
            Properties p = CliIo.loadPropertiesOrExit(overrideConfigPath);

            // "init" is exempt because it is the command that produces an initialised
            // configuration. The two stderr lines are the only output, since `call()` returns
            // `EXIT_EXECUTION_ERROR` for `ExecutionException` without logging again.
            if (!"init".equals(commandName()) && !CliIo.isCliInitialized(p)) {
                System.err.println(AnkaSecureCLI.MSG.getString("cliNotInitialized"));
                System.err.println(AnkaSecureCLI.MSG.getString("cliRunInitFirst"));

                throw new CommandLine.ExecutionException(
                        root.spec.commandLine(),
                        "CLI not initialised");
            }

            // For "init" the `Context` holds a null sdk, so `outputSdk` would throw
            // `NullPointerException` there.
            AuthenticatedSdk sdk = ("init".equals(commandName()) ? null : CliIo.authenticateAndGetSdk(p, root == null ? null : root.tenantOverride()));
            ctx = new Context(p, sdk);
        }
        return ctx;
    }

    /**
     * The SDK a subcommand writes output through: authenticated, with overwrite
     * enabled when the command requests it.
     *
     * @param overwrite the command's overwrite flag
     */
    protected final AuthenticatedSdk outputSdk(boolean overwrite) throws AnkaSecureSdkException {
        AuthenticatedSdk sdk = ctx().sdk;
        // Without the flag, the cached SDK is returned unchanged.
        return overwrite ? sdk.withOverwrite() : sdk;
    }

    /**
     * Business logic for each sub‑command.
     */
    public abstract void business() throws Exception;

    /**
     * Name used in error messages and logs.
     */
    public abstract String commandName();

    /**
     * The catch order matters: specific handlers come first, and the final `Exception` catch
     * converts anything else into exit code 3.
     */
    @Override
    public final Integer call() {
        try {
            business();
            return AnkaSecureCLI.EXIT_SUCCESS;
        } catch (CommandLine.ParameterException e) {
            // For example, a bad `--tenant` value ends here with exit code 1.
            AnkaSecureCLI.USER_LOG.error(e.getMessage());
            return AnkaSecureCLI.EXIT_INVALID_ARGUMENTS;

        } catch (CommandLine.ExecutionException e) {
            // Logs nothing, because the code that throws this has already printed its own message.
            return AnkaSecureCLI.EXIT_EXECUTION_ERROR;

        } catch (FileOutputGuard.FileOverwriteException e) {
            AnkaSecureCLI.USER_LOG.error(SdkErrorHandler.extractMessage(e));
            return AnkaSecureCLI.EXIT_EXECUTION_ERROR;

        } catch (StreamIntegrityException integrityEx) {
            // The CLI must NOT emit a success message and must return an
            // execution-error exit code.
            AnkaSecureCLI.USER_LOG.error(SdkErrorHandler.streamIntegrityMessage(integrityEx));
            return AnkaSecureCLI.EXIT_EXECUTION_ERROR;

        } catch (DestinationExistsException destEx) {
            AnkaSecureCLI.USER_LOG.error(SdkErrorHandler.destinationExistsMessage(destEx));
            return AnkaSecureCLI.EXIT_EXECUTION_ERROR;

        } catch (AnkaSecureSdkException sdkEx) {

            // Handles SDK errors
            CliIo.handleError(commandName(), sdkEx);
            return AnkaSecureCLI.EXIT_EXECUTION_ERROR;

        } catch (Exception ex) {
            // The stack trace goes to `DEV_LOG` at trace level only; the user sees the short
            // formatted message.
            AnkaSecureCLI.DEV_LOG.trace("Unhandled exception in {}", commandName(), ex);
            AnkaSecureCLI.USER_LOG.error(MessageFormat.format(AnkaSecureCLI.MSG.getString("errorExecutingCommandShort"), SdkErrorHandler.extractMessage(ex)));
            return AnkaSecureCLI.EXIT_EXECUTION_ERROR;
        }
    }


    /**
     * The pair `ctx()` caches: the loaded properties and the authenticated SDK, which is null for
     * "init".
     */
    public static final class Context {
        public final Properties props;
        public final AuthenticatedSdk sdk;

        public Context(Properties props, AuthenticatedSdk sdk) {
            this.props = props;
            this.sdk = sdk;
        }
    }
}
