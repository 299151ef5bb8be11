package unnamed;

import com.martiansoftware.openai.chatgpt.types.Conversation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Conversations read from an export .zip, whose conversation files may sit in a
 * top folder inside it, with the image files among its entries.  The zip stays
 * open, so that images can be copied from it later.
 */
class ZipConversationSource extends ConversationSource {

    private final ZipFile zip;

    /**
     * @param zipPath      the export .zip
     * @param skipArchived archived conversations are kept in the list; the exporter skips them
     */
    ZipConversationSource(Path zipPath, boolean skipArchived) throws IOException {
        this.zip = new ZipFile(zipPath.toFile());
        ZipEntry first = findEntry("conversations.json");
        // A single conversations.json wins; the numbered files are read only when it is absent.
        if (first == null) first = findEntry("conversations-000.json");
        if (first == null) {
            // Closed before throwing, so a rejected file leaves no open zip.
            zip.close();
            throw new IOException("%s does not appear to be a ChatGPT export (missing %s or %s).".formatted(zipPath.toAbsolutePath(), "conversations.json", "conversations-000.json"));
        }
        try {
            List<Conversation> all = new ArrayList<>(read(first));
            // This is the folder of the found file, slash included:
            // "export/conversations-000.json" gives "export/". A top-level file gives "", since
            // lastIndexOf returns -1.
            String folder = first.getName().substring(0, first.getName().lastIndexOf('/') + 1);
            if (first.getName().endsWith("conversations-000.json")) {
                ZipEntry next;
                // Numbered files are read from the same folder, from 1 upward. Reading stops at
                // the first missing one or after 999.
                for (int i = 1; i <= 999 && (next = zip.getEntry(folder + ExportFileNames.splitFileName(i))) != null; i++) {
                    all.addAll(read(next));
                }
            }
            setConversations(all);
            index.setKeyFilter(collectUniqueMessages());
            index.indexZip(zip);
        } catch (IOException | RuntimeException e) {
            // Any failure after opening closes the zip before rethrowing.
            zip.close();
            throw e;
        }
    }

    // the entry of that name nearest the top of the zip
    private ZipEntry findEntry(String fileName) {
        // Nearest the top means the shortest name, so "conversations.json" beats
        // "a/conversations.json". Matching only after a "/" keeps "old-conversations.json" from
        // counting.
        return zip.stream()
                .filter(e -> !e.isDirectory())
                .filter(e -> e.getName().equals(fileName) || e.getName().endsWith("/" + fileName))
                .min(Comparator.comparingInt(e -> e.getName().length()))
                .orElse(null);
    }

    private List<Conversation> read(ZipEntry e) throws IOException {
        // Each entry stream is closed after parsing; the zip itself stays open.
        try (InputStream in = zip.getInputStream(e)) {
            return parseConversations(in);
        }
    }
}
