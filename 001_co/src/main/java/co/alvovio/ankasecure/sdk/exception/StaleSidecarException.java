package co.alvovio.ankasecure.sdk.exception;

import java.nio.file.Path;

/**
 * Thrown when a sidecar file left by a previously interrupted operation blocks a write. Carries the path of the
 * blocking sidecar and of the target destination.
 */
public final class StaleSidecarException extends AnkaSecureSdkException {

    /**
     * Both paths are transient because Path is not Serializable; they read as null after
     * deserialization.
     */
    private final transient Path sidecar;
    private final transient Path destination;

    public StaleSidecarException(final Path sidecar, final Path destination, final Throwable cause) {
        // The base constructor used here gives status 0, an empty context and code UNKNOWN.
        super("A stale sidecar file from a previously interrupted operation blocks this write: "
                + sidecar
                + " \u2014 delete that .part file and retry, or use withOverwrite() (CLI --force) to reclaim it "
                + "automatically. Target destination: " + destination, cause);
        this.sidecar = sidecar;
        this.destination = destination;
    }

    public Path getSidecar() {
        return sidecar;
    }

    public Path getDestination() {
        return destination;
    }
}
