package unnamed;

import java.nio.file.Path;

/**
 * The outcome of exporting a file that a message points to.
 *
 * @param path where the file is in the vault, or null if it was not found in the export
 */
public record ExportResult(Status status, Path path) {

    /**
     * Only NOT_FOUND_IN_EXPORT comes with a null path.
     */
    public enum Status {
        NOT_FOUND_IN_EXPORT, EXPORTED, FOUND_IN_VAULT
    }
}
