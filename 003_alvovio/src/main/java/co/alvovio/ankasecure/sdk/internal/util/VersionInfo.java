package co.alvovio.ankasecure.sdk.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Internal utility for SDK version and build information.
 */
public final class VersionInfo {

    /**
     * Used whenever the package reports no Implementation-Version.
     */
    private static final String FALLBACK_VERSION = "3.3.0";
    private static final String FALLBACK_BUILD_TIME = "unknown";

    private VersionInfo() {
        // Internal utility - should not be instantiated
    }

    /**
     * Gets the SDK version from JAR manifest.
     * Falls back to hardcoded version for IDE/dev scenarios.
     *
     * @return the SDK version
     */
    public static String getVersion() {
        Package pkg = VersionInfo.class.getPackage();
        // getImplementationVersion reads the Implementation-Version manifest attribute and is null
        // when none is present.
        String version = (pkg != null) ? pkg.getImplementationVersion() : null;
        return (version != null) ? version : FALLBACK_VERSION;
    }

    /**
     * Gets the build timestamp from JAR manifest.
     * Returns "unknown" if not available (IDE/dev scenario).
     *
     * @return the build timestamp, or "unknown"
     */
    public static String getBuildTimestamp() {
        // Read the manifest of the JAR that holds this class, not the first one on the classpath.
        String classUrl = String.valueOf(VersionInfo.class.getResource("VersionInfo.class"));
        int sep = classUrl.lastIndexOf("!/");
        try (InputStream is = (sep >= 0)
                ? new URL(classUrl.substring(0, sep + 2) + "META-INF/MANIFEST.MF").openStream() : null) {
            if (is != null) {
                Manifest manifest = new Manifest(is);
                Attributes attrs = manifest.getMainAttributes();
                String timestamp = attrs.getValue("Build-Timestamp");
                // An empty attribute is treated as missing.
                if (timestamp != null && !timestamp.isEmpty()) {
                    return timestamp;
                }
            }
        } catch (IOException e) {
            // Fall through to unknown
        }

        // Not available (IDE/dev scenario)
        return FALLBACK_BUILD_TIME;
    }

    /**
     * Gets a formatted version string with version and build info.
     *
     * @return formatted version string (e.g., "ANKASecure SDK v&lt;version&gt; (build: &lt;timestamp&gt;)")
     */
    public static String getFullVersionInfo() {
        String buildTime = getBuildTimestamp();
        // Without a timestamp the build suffix is dropped: "ANKASecure SDK v3.3.0" rather than
        // "ANKASecure SDK v3.3.0 (build: unknown)".
        if (FALLBACK_BUILD_TIME.equals(buildTime)) {
            return String.format("ANKASecure SDK v%s", getVersion());
        }
        return String.format("ANKASecure SDK v%s (build: %s)", getVersion(), buildTime);
    }
}
