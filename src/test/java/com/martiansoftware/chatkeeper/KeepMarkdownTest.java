/*
 * Builds one export holding two conversations, a lone canvas call and a nineteen-message chain
 * covering many content types, runs keep through Main.run, and searches the written Markdown for
 * the text each kind of message should produce. The message, text and code helpers write the raw
 * JSON of single messages; keep links them parent to child and writes the export along with one
 * generated-image file. Since output lands in date folders, read finds a file by its name anywhere
 * in the vault. The tests differ only in the keep options: images copied beside the conversation,
 * or none.
 */
package com.martiansoftware.chatkeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.martiansoftware.openai.chatgpt.types.Message;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.HiddenMessageRenderer;

/**
 * Runs "keep" as Main does over an export of one conversation holding every kind of message,
 * then reads the Markdown that the renderers wrote.
 */
class KeepMarkdownTest {

    /**
     * A fresh directory per test, so each test writes its own export and vault.
     */
    @TempDir
    Path dir;

    /**
     * Builds a message object, not a mapping entry; only the message with id cite gets real_author
     * tool:web, every other gets null. A null name becomes JSON null and a null metadata an empty
     * object.
     */
    private static String message(String id, String role, String name, String recipient, String content, String metadata) {
        return """
            {"id":"%s","author":{"role":"%s","name":%s,"metadata":{"real_author":%s}},"create_time":1700000000,
             "content":%s,"recipient":"%s","metadata":%s}""".formatted(id, role,
                name == null ? "null" : '"' + name + '"', id.equals("cite") ? "\"tool:web\"" : "null",
                content, recipient, metadata == null ? "{}" : metadata);
    }

    /**
     * part is spliced raw into the parts array, so callers pass quoted strings or whole objects,
     * and a comma inside it makes several parts.
     */
    private static String text(String type, String part) {
        return "{\"content_type\":\"%s\",\"parts\":[%s]}".formatted(type, part);
    }

    /** A code block as exports hold a canvas call: its JSON in the "text" field, with no parts. */
    private static String code(String json) {
        // The argument lands inside a JSON string, so callers must escape its quotes: the
        // backslash-quote sequences in the Java source become escaped quotes in the export.
        return "{\"content_type\":\"code\",\"language\":\"json\",\"text\":\"%s\"}".formatted(json);
    }

    /**
     * Order matters: keep makes each message the child of the one before, so this list is the
     * conversation's single path from system prompt to final answer. Each canvas call is followed
     * by its tool reply, and uc turns hi there into hello world in document d1, going from version
     * 1 to 2.
     */
    private static final List<String> MESSAGES = List.of(
            message("sys", "system", null, "all", text("text", "\"You are ChatGPT\""), null),
            message("ci", "user", null, "all", "{\"content_type\":\"user_editable_context\"}", null),
            message("u1", "user", null, "all", text("text", "\"What's new in *Java* 25?\""), null),
            message("two", "assistant", null, "all", text("text", "\"\",\"Two parts,\",\"after an empty one.\""), null),
            message("ws", "assistant", null, "web", text("text", "\"search('java 25')\""), null),
            message("wr", "tool", "web", "all", text("text", "\"results\""), "{\"is_visually_hidden_from_conversation\":true}"),
            message("cite", "assistant", null, "all", text("text", "\"Java 25 is out \\ue200cite\\ue201.\""),
                    "{\"content_references\":[{\"matched_text\":\"\\ue200cite\\ue201\",\"type\":\"webpage\","
                            + "\"url\":\"https://openjdk.org/25\",\"metadata\":{\"title\":\"JDK 25\"}}]}"),
            message("th", "assistant", null, "all",
                    "{\"content_type\":\"thoughts\",\"thoughts\":[{\"summary\":\"Planning\",\"content\":\"Let me plan.\"}]}", null),
            message("rc", "assistant", null, "all", "{\"content_type\":\"reasoning_recap\",\"content\":\"Thought for 5 seconds\"}", null),
            message("cc", "assistant", null, "canmore.create_textdoc",
                    code("{\\\"type\\\":\\\"code/python\\\",\\\"content\\\":\\\"print('hi there')\\\"}"), null),
            message("ct", "tool", "canmore.create_textdoc", "all", text("text", "\"created\""),
                    "{\"canvas\":{\"textdoc_id\":\"d1\",\"textdoc_type\":\"code/python\",\"version\":1,\"title\":\"demo\"}}"),
            message("uc", "assistant", null, "canmore.update_textdoc",
                    code("{\\\"updates\\\":[{\\\"pattern\\\":\\\"hi there\\\",\\\"replacement\\\":\\\"hello world\\\"}]}"), null),
            message("ut", "tool", "canmore.update_textdoc", "all", text("text", "\"updated\""),
                    "{\"canvas\":{\"textdoc_id\":\"d1\",\"textdoc_type\":\"code/python\",\"version\":2,\"from_version\":1}}"),
            message("ti", "assistant", null, "dalle.text2im", text("text", "\"a cat\""), "{\"tool_invoking_message\":\"Creating an image\"}"),
            message("vi", "user", null, "all", text("multimodal_text",
                    "{\"content_type\":\"audio_transcription\",\"text\":\"hello by voice\"},{\"content_type\":\"audio_asset_pointer\"}"), null),
            message("up", "user", null, "all", text("multimodal_text", "{\"content_type\":\"image_asset_pointer\","
                    + "\"asset_pointer\":\"file-service://file-Up1\",\"size_bytes\":12345,\"width\":640,\"height\":480},\"What is this?\""), null),
            message("gi", "tool", "dalle.text2im", "all", text("multimodal_text",
                    "{\"content_type\":\"image_asset_pointer\",\"asset_pointer\":\"file-service://file-Gen1\",\"size_bytes\":5}"), null),
            message("mx", "tool", "mystery", "all", text("mystery_type", "\"?\""), null),
            message("end", "assistant", null, "all", text("text", "\"That's **all**.\""), null));

    /** Exports the conversation, after one that ends in an unfinished canvas, with "keep" and the given options; returns the vault. */
    private Path keep(String... options) throws IOException {
        // Node ids n0 to n18 wrap the nineteen messages with empty children lists; parent links
        // alone give the order.
        StringBuilder mapping = new StringBuilder();
        String parent = null;
        for (int i = 0; i < MESSAGES.size(); i++) {
            mapping.append(i == 0 ? "" : ",").append("\"n%d\":{\"id\":\"n%d\",\"parent\":%s,\"children\":[],\"message\":%s}"
                    .formatted(i, i, parent == null ? "null" : '"' + parent + '"', MESSAGES.get(i)));
            // After the loop parent holds n18, the last node, which the export names as
            // current_node.
            parent = "n" + i;
        }
        Path export = Files.createDirectories(dir.resolve("export"));
        // Conversation c0 holds only a canvas call that gets no tool reply; c1 is the full chain.
        Files.writeString(export.resolve("conversations.json"), """
                [{"title":"Unfinished canvas","create_time":1690000000,"update_time":1690000000,"conversation_id":"c0",
                  "current_node":"m0","mapping":{"m0":{"id":"m0","parent":null,"children":[],"message":%s}}},
                 {"title":"All kinds","create_time":1700000000,"update_time":1700000100,"conversation_id":"c1",
                  "current_node":"%s","mapping":{%s}}]""".formatted(message("m0", "assistant", null, "canmore.create_textdoc",
                        code("{\\\"content\\\":\\\"x\\\"}"), null), parent, mapping));
        // The file for the generated image's asset file-Gen1; the uploaded image file-Up1 has
        // none.
        Files.write(export.resolve("file-Gen1-cat.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1});
        Path vault = dir.resolve("vault");
        List<String> args = new ArrayList<>(List.of("keep", export.toString(), vault.toString()));
        args.addAll(List.of(options));
        // Any exit code other than 0 fails the test before the vault is read.
        assertEquals(0, Main.run(args.toArray(String[]::new)));
        return vault;
    }

    private static String read(Path vault, String name) throws IOException {
        try (Stream<Path> files = Files.walk(vault)) {
            // Takes the first file whose last path element equals name, wherever it sits below the
            // vault; if none matches, orElseThrow throws.
            return Files.readString(files.filter(p -> p.endsWith(name)).findFirst().orElseThrow());
        }
    }

    @Test
    void everyKindOfMessageShowsAsItsRendererMeansIt() throws IOException {
        Path vault = keep("--images", "samedir");
        String md = read(vault, "All kinds.md");
        // Each fragment is one renderer's output, e.g. the user question escaped and quoted, so
        // *Java* becomes \*Java\* behind "> " as Text.prepareUserText does, and the citation mark
        // replaced by a link titled from its metadata. The size 12345 is formatted here with the
        // same pattern, so the expected text follows the default locale's grouping separator.
        for (String part : List.of(
                "chatGPT_conversation_id: c1\n",
                "*Including custom instructions...*\n",
                "> What's new in \\*Java\\* 25?\n\n",
                "Two parts,\nafter an empty one.\n",
                "Searching the web...\n",
                "Java 25 is out [JDK 25](https://openjdk.org/25).\n",
                "*Reasoning...*\n> ## Planning\n>\n> Let me plan.\n\n*(Thought for 5 seconds)*",
                "## Canvas:\n  demo (v1)\n```python\nprint('hi there')\n```\n",
                "## Canvas:\n  demo (v2)\n```python\nprint('hello world')\n```\n",
                "*ChatKeeper encountered a message it does not know how to handle (content type mystery_type, message id mx).*\n",
                "Creating an image...\n",
                "*(via voice input)*\n> hello by voice\n",
                "> You uploaded a " + new DecimalFormat("#,###").format(12345) + " byte, 640x480 pixel image.\n",
                "[view them in the original chat](https://chat.openai.com/c/c1)",
                "> What is this?\n",
                "![image](file-Gen1.png)\n",
                "That's **all**.\n")) {
            assertTrue(md.contains(part), part + " is missing from:\n" + md);
        }
        // No part of the file is rendered as a bug callout.
        assertFalse(md.contains("[!bug]"), md);
        try (Stream<Path> files = Files.walk(vault)) {
            // The generated image is saved as its asset id plus .png, without the -cat of the
            // source name, in the same folder as the conversation.
            assertTrue(files.anyMatch(p -> p.endsWith("file-Gen1.png") && p.resolveSibling("All kinds.md").toFile().isFile()));
        }
        // The unknown mystery_type message mx shows up among the messages the renderer keeps per
        // type.
        assertTrue(HiddenMessageRenderer.getFirstByType().values().stream().map(Message::id).anyMatch("mx"::equals));
    }

    @Test
    void withoutTheImageOptionNoImageIsExported() throws IOException {
        // No options: images are neither linked nor copied.
        Path vault = keep();
        assertFalse(read(vault, "All kinds.md").contains("!["));
        try (Stream<Path> files = Files.walk(vault)) {
            assertTrue(files.noneMatch(p -> p.toString().endsWith(".png")));
        }
    }

    @Test
    void theUnlicensedFooterIsATipAndTheIndexHeaderIsMarkdown() throws IOException {
        Path vault = keep();
        // The expected footer starts on a new line as a tip callout.
        String tip = "\n> [!tip] Make this even better!\n> This conversation was converted to markdown by the free version of [ChatKeeper";
        assertTrue(read(vault, "All kinds.md").contains(tip));
        String index = read(vault, "ChatGPT Conversations by Last Activity.md");
        // The index front matter holds only the index flag, followed at once by the Markdown
        // heading and its description.
        assertTrue(index.startsWith("---\nchatGPT_conversation_index: true\n---\n## Conversation Index\n"
                + "Here are your ChatGPT conversations, *sorted by last activity* (most-recent first)."), index);
        // The index also ends with a generated-by line and the same tip callout.
        assertTrue(index.contains("\n\nGenerated by [ChatKeeper"), index);
        assertTrue(index.contains("\n> [!tip] Make this even better!\n> This index was created by the free version"), index);
    }
}
