package co.alvovio.ankasecure.cli.common.version;

import co.alvovio.ankasecure.sdk.internal.util.VersionInfo;

import picocli.CommandLine;

/**
 * The version {@code -V/--version} prints: the command's name and the jar manifest's
 * {@code Implementation-Version} (the release number when run from classes).
 */
public final class ManifestVersionProvider implements CommandLine.IVersionProvider {

    @Override
    public String[] getVersion() {
        return new String[] {"${COMMAND-FULL-NAME} " + implementationVersion()};
    }

    /** The manifest's {@code Implementation-Version}, read by {@link VersionInfo}. */
    public String implementationVersion() {
        return VersionInfo.getVersion();
    }
}
