package unnamed;

/**
 * The type and size of a file: files with equal keys may hold the same content.
 */
public record EntryKey(String type, long size) {

    /**
     * The file extension for this key's type.
     */
    public String extension() {
        return type;
    }
}
