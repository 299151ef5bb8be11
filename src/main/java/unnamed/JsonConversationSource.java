package unnamed;

import com.martiansoftware.openai.chatgpt.types.Conversation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversations read from conversations.json, or from conversations-000.json and
 * the split files numbered after it, with the image files of the folder they are in.
 */
class JsonConversationSource extends ConversationSource {

    /**
     * @param json         conversations.json or conversations-000.json
     * @param skipArchived archived conversations are kept in the list; the exporter skips them
     */
    JsonConversationSource(Path json, boolean skipArchived) throws IOException {
        Path folder = json.toAbsolutePath().getParent();
        List<Conversation> all = new ArrayList<>(read(json));
        if (ExportFileNames.isFirstSplitFile(json)) {
            for (int i = 1; i <= 999 && Files.isRegularFile(folder.resolve(ExportFileNames.splitFileName(i))); i++) {
                all.addAll(read(folder.resolve(ExportFileNames.splitFileName(i))));
            }
        }
        setConversations(all);
        index.setKeyFilter(collectUniqueMessages());
        index.indexDirectory(folder);
    }

    private List<Conversation> read(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return parseConversations(in);
        }
    }
}
