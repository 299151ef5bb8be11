/*
 * Checks that ReportWriter rewrites a markdown file's YAML front matter in place. Keys it does not
 * own survive a save, and its chatGPT_ keys are refilled from the conversation. Reading skips
 * lines that do not scan and honours timestamp offsets.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportWriterTest {

    @TempDir
    Path dir;

    @Test
    void savingKeepsTheFrontMatterKeysItDoesNotOwn() throws IOException {
        Path md = Files.writeString(dir.resolve("chat.md"), """
                ---
                title: My own title
                tags:
                  - java
                chatGPT_title: Old title
                ---
                old body
                """);
        // update_time 1700000100.25 seconds is read back after saving as epoch millis
        // 1700000100250, so fractional seconds survive to the millisecond.
        Conversation c = new Moshi.Builder().build().adapter(Conversation.class).fromJson("""
                {"title":"New title","create_time":1700000000,"update_time":1700000100.25,"conversation_id":"c1","mapping":{}}""");

        ReportWriter writer = new ReportWriter(md);
        assertEquals(Optional.of("Old title"), writer.getConversationTitle());
        writer.setConversation(c).write("new body\n");
        writer.save();

        String saved = Files.readString(md);
        // The list item under tags loses its indentation on save, so the front matter is written
        // out again rather than copied as text.
        assertTrue(saved.startsWith("---\ntitle: My own title\ntags:\n- java\nchatGPT_title: New title\n"), saved);
        assertTrue(saved.endsWith("---\nnew body\n"), saved);
        ReportWriter again = new ReportWriter(md);
        assertEquals(Optional.of("My own title"), again.getTitle());
        assertEquals("c1", again.getConversationId());
        assertEquals(Instant.ofEpochMilli(1700000100250L), again.getConversationUpdated());
    }

    @Test
    void aLineThatDoesNotScanIsSkippedAndATimestampKeepsItsOffset() throws IOException {
        Path md = Files.writeString(dir.resolve("edited.md"), """
                ---
                chatGPT_conversation_id: c1
                chatGPT_updated: '2023-11-15T12:15:00.25+14:00'
                note: see: this
                ---
                """);
        ReportWriter writer = new ReportWriter(md);
        assertEquals("c1", writer.getConversationId());
        // The +14:00 offset is applied when converting, so this local time names the same instant
        // as the update time saved in the first test.
        assertEquals(Instant.ofEpochMilli(1700000100250L), writer.getConversationUpdated());
    }
}
