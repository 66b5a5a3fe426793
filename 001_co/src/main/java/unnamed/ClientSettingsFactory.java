package unnamed;

/** Creates the settings of the PQC handshake API client. */
public final class ClientSettingsFactory {
    private ClientSettingsFactory() {
    }

    public static ClientSettings create() {
        return new ClientSettings();
    }
}
