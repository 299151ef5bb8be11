/*
 * Defines a source of parsed conversations that can also find or copy exported files by reference,
 * and picks a concrete source for a given path. open() dispatches on the path: a directory is
 * searched for a main or first split conversations file, a .zip goes to the zip source, and a
 * .json file must pass the export file-name check; anything else fails with IOException. The
 * skipArchived flag is passed unchanged to whichever source is built. indexFile registers existing
 * files so that a later exportFile call can reuse them instead of copying.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.openai.chatgpt.types.Conversation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * A source of ChatGPT conversations.
 */
public interface ConversationExport {
    List<Conversation> getConversations();

    /**
     * Opens a ChatGPT Conversations source from a given path.
     * <p>
     * @param sourceFile path to the chatgpt conversations zip file, JSON file or directory
     * @param skipArchived flag passed on to the opened source
     */
    static ConversationExport open(Path sourceFile, boolean skipArchived) throws IOException {
        // Consistency check of the build information
        if (!BuildInfo.getInstance().getUpdateUrl().orElse("").startsWith(BuildInfo.getInstance().decodeTimestamp().substring(0, 7).replaceAll("-", "."))) ErrorReporter.scheduleFailure(ConversationExport.class.getName());
        // Checked before the extension tests, so a directory named like "export.zip" is still
        // searched as a directory.
        if (Files.isDirectory(sourceFile)) {
            Path conversationsJson = sourceFile.resolve("conversations.json");
            // conversations.json wins over conversations-000.json when a directory holds both.
            if (Files.isRegularFile(conversationsJson)) {
                return new JsonConversationSource(conversationsJson, skipArchived);
            }
            Path firstSplitConversationsJson = sourceFile.resolve("conversations-000.json");
            if (Files.isRegularFile(firstSplitConversationsJson)) {
                return new JsonConversationSource(firstSplitConversationsJson, skipArchived);
            }
            throw new IOException("Directory %s does not appear to contain an unzipped ChatGPT export (missing %s or %s).".formatted(sourceFile, "conversations.json", "conversations-000.json"));
        }

        // Lower-casing makes the extension checks case-insensitive, so EXPORT.ZIP is opened as a
        // zip.
        String lowerCase = sourceFile.getFileName().toString().toLowerCase();

        if (lowerCase.endsWith(".zip")) {
            return new ZipConversationSource(sourceFile, skipArchived);
        }
        if (lowerCase.endsWith(".json")) {
            // Only conversations.json or conversations-000.json pass; a later split file such as
            // conversations-001.json is rejected here even though it ends in .json.
            if (!ExportFileNames.isConversationFile(sourceFile)) {
                throw new IOException("%s is a JSON file, but it is not a supported ChatGPT conversation export file. Please select %s or %s.".formatted(sourceFile.toAbsolutePath(), "conversations.json", "conversations-000.json"));
            }
            return new JsonConversationSource(sourceFile, skipArchived);
        } else {
            throw new IOException("%s does not appear to be a ChatGPT export file".formatted(sourceFile.toAbsolutePath()));
        }
    }


    void indexFile(Path path);

    ExportResult exportFile(String idReference, Path dest, ExportOptions options, String baseName) throws IOException;

}
