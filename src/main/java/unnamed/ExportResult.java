package unnamed;

import java.nio.file.Path;

/**
 * The outcome of exporting a file that a message points to.
 */
public class ExportResult {

    public enum Status {
        NOT_FOUND_IN_EXPORT, EXPORTED, FOUND_IN_VAULT
    }

    private final Status status;
    private final Path path;

    public ExportResult(Status status, Path path) {
        this.status = status;
        this.path = path;
    }

    public Status status() {
        return status;
    }

    /**
     * Where the file is in the vault, or null if it was not found in the export.
     */
    public Path path() {
        return path;
    }
}
