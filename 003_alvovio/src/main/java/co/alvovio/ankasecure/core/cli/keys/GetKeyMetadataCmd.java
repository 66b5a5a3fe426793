package co.alvovio.ankasecure.core.cli.keys;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.interactive.util.JsonUtil;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;

import com.google.gson.Gson;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Gets metadata for a specific key by its Key ID (kid). This command retrieves and displays
 * comprehensive information about a key stored on the server, including its key type, algorithm,
 * status, usage counts, and timestamps.
 *
 */
@Command(name = "get-key-metadata", mixinStandardHelpOptions = true, description = "Display comprehensive metadata for a specific key by its Key ID (kid)")
public final class GetKeyMetadataCmd extends BaseCmd {

    @Option(names = "--kid", required = true, description = "Key identifier (kid) to retrieve metadata for")
    private String kid;

    @Override
    public String commandName() {
        return "get-key-metadata";
    }

    @Override
    public void business() throws AnkaSecureSdkException {
        // picocli rejects the command before this point if --kid is absent, so kid is never null
        // here.
        KeyMetadata metadata = ctx().sdk.getKeyMetadata(kid);

        // The shared Gson configuration keeps this output in the same JSON shape as the other
        // commands' --format json output.
        Gson gson = JsonUtil.createGson();
        String metadataJson = gson.toJson(metadata);

        System.out.println(metadataJson);
    }
}
