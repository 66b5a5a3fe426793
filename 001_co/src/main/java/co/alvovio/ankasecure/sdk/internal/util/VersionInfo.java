package co.alvovio.ankasecure.sdk.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

/**
 * Utility class for retrieving SDK version information.
 *
 * <p>This class provides access to the SDK version and build timestamp
 * surfaced through the package metadata and the JAR manifest.
 *
 * <p>Usage example:
 * <pre>{@code
 * String version = VersionInfo.getVersion(); // e.g., "3.0.0"
 * String buildTime = VersionInfo.getBuildTimestamp(); // e.g., "1700000000000"
 * String fullInfo = VersionInfo.getFullVersionInfo(); // e.g., "AnkaSecure SDK v3.0.0 (build: 1700000000000)"
 * }</pre>
 *
 */
public final class VersionInfo {

    private VersionInfo() {
        // Utility class; prevent instantiation
    }

    /**
     * Returns the SDK version from the package implementation metadata.
     * Falls back to "3.0.0" if version information is unavailable.
     *
     * @return the SDK version string
     */
    public static String getVersion() {
        Package pkg = VersionInfo.class.getPackage();
        // getImplementationVersion reads Implementation-Version from the package's JAR manifest.
        // It is null when running from unpackaged classes.
        String version = pkg != null ? pkg.getImplementationVersion() : null;
        return version != null ? version : "3.0.0";
    }

    /**
     * Returns the build timestamp from the JAR manifest.
     * Falls back to "unknown" if the manifest attribute is not available.
     *
     * @return the build timestamp string, or "unknown" if not available
     */
    public static String getBuildTimestamp() {
        try {
            Class<?> clazz = VersionInfo.class;
            String classEntry = clazz.getName().replace('.', '/') + ".class";
            URL classUrl = clazz.getResource("/" + classEntry);
            String classLocation = classUrl != null ? classUrl.toString() : null;
            // The manifest is resolved next to this class so that the SDK's own JAR is read rather
            // than whichever manifest appears first on the classpath.
            String resourcePath = classLocation != null && classLocation.endsWith(classEntry)
                    ? classLocation.substring(0, classLocation.length() - classEntry.length())
                            + "META-INF/MANIFEST.MF"
                    : null;
            try (InputStream inputStream = resourcePath != null ? new URL(resourcePath).openStream() : null) {
                if (inputStream != null) {
                    Manifest manifest = new Manifest(inputStream);
                    String timestamp = manifest.getMainAttributes().getValue("Build-Timestamp");
                    // An empty attribute is treated the same as a missing one.
                    if (timestamp != null && !timestamp.isEmpty()) {
                        return timestamp;
                    }
                }
            }
        } catch (IOException e) {
            // Manifest not available; continue to fallback
        }
        // Also reached when the manifest cannot be parsed. getFullVersionInfo compares against
        // this exact string.
        return "unknown";
    }

    /**
     * Returns the full version information string combining version and build timestamp.
     *
     * <p>Format: "AnkaSecure SDK v&lt;VERSION&gt; (build: &lt;TIMESTAMP&gt;)", or
     * "AnkaSecure SDK v&lt;VERSION&gt;" when the build timestamp is unknown.
     *
     * @return the full version information string
     */
    public static String getFullVersionInfo() {
        String buildTimestamp = getBuildTimestamp();
        // A manifest whose Build-Timestamp is literally "unknown" also omits the build part.
        if ("unknown".equals(buildTimestamp)) {
            return String.format("AnkaSecure SDK v%s", getVersion());
        }
        return String.format("AnkaSecure SDK v%s (build: %s)", getVersion(), buildTimestamp);
    }
}
