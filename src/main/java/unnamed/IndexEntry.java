package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file of an export that a message points to: its key, its type and size,
 * and where to read it from.
 */
public class IndexEntry {

    /**
     * Opens the content of an entry.
     */
    @FunctionalInterface
    public interface InputSource {
        InputStream getInputStream() throws IOException;
    }

    /**
     * Gives the size of an entry.
     */
    @FunctionalInterface
    public interface SizeSource {
        long getSize() throws IOException;
    }

    private final MessageKey messageKey;
    private final EntryKey entryKey;
    private final InputSource source;

    public IndexEntry(MessageKey messageKey, EntryKey entryKey, InputSource source) {
        this.messageKey = messageKey;
        this.entryKey = entryKey;
        this.source = source;
    }

    public MessageKey getMessageKey() {
        return messageKey;
    }

    public EntryKey getEntryKey() {
        return entryKey;
    }

    public InputStream inputStream() throws IOException {
        return source.getInputStream();
    }
}
