package unnamed;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Identifies a file of the export that a message points to, by the file id
 * of its asset pointer ("file-service://file-..." or "sediment://file_...").
 */
public final class MessageKey implements Comparable<MessageKey> {

    private static final Pattern ASSET_POINTER = Pattern.compile("^(?:file-service|sediment)://(file[-_][^/]+)$");

    private final String fileId;

    private MessageKey(String fileId) {
        this.fileId = fileId;
    }

    /**
     * Parses an asset pointer.
     *
     * @param assetPointer asset pointer of a message part
     * @return the key of the pointed-to file, or empty if this is no file pointer
     */
    public static Optional<MessageKey> parse(String assetPointer) {
        if (assetPointer == null) return Optional.empty();
        Matcher m = ASSET_POINTER.matcher(assetPointer);
        return m.matches() ? Optional.of(new MessageKey(m.group(1))) : Optional.empty();
    }

    @Override
    public int compareTo(MessageKey o) {
        return fileId.compareTo(o.fileId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageKey k && fileId.equals(k.fileId);
    }

    @Override
    public int hashCode() {
        return fileId.hashCode();
    }

    /**
     * The file id, with which the file's name starts in the export.
     */
    @Override
    public String toString() {
        return fileId;
    }
}
