package unnamed;

import java.util.Objects;

/**
 * The type and size of a file: files with equal keys may hold the same content.
 */
public class EntryKey {

    private final String type;
    private final long size;

    public EntryKey(String type, long size) {
        this.type = type;
        this.size = size;
    }

    /**
     * The file extension for this key's type.
     */
    public String extension() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntryKey k && size == k.size && Objects.equals(type, k.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, size);
    }
}
