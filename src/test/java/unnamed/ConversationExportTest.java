/*
 * Builds a small chat export in a temporary directory and checks that ConversationExport.open
 * reads the same conversations from one file, a numbered part, a folder or a zip. It also checks
 * that sources without a conversation file are refused, and that an image copied into a vault is
 * later reported as already there once indexFile has been given the vault copies. makeExports runs
 * before each test, so every test starts from fresh files.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.chatkeeper.lib.ImageLocationStrategy;
import com.martiansoftware.openai.chatgpt.types.Conversation;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConversationExportTest {

    /**
     * Bytes written as the first image in both the folder and the zip; the copy test compares the
     * exported file with them byte for byte.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3, 4, 5};
    static final String IMAGE = "file-service://file-Img1";
    static final String IMAGE2 = "file-service://file-Img2";

    @TempDir
    Path dir;
    /**
     * Set by makeExports: folder holds conversations.json and both images, while zip holds only
     * conversations.json and the first image, under an export/ directory.
     */
    Path folder;
    Path zip;

    // a conversation of a user message (with an image when given) and an answer
    static String conversation(String id, String created, String image) {
        // Without an image the user message is plain text; with one it is multimodal_text, holding
        // a text part and an image_asset_pointer part, and the content type is chosen to match in
        // the formatted call below.
        String parts = image == null ? "\"hello\""
                : "\"look\",{\"content_type\":\"image_asset_pointer\",\"asset_pointer\":\"%s\",\"size_bytes\":13}".formatted(image);
        // The mapping is a three-node chain: root -r with a null message, user message -a, and
        // assistant reply -b with current_node on it. The reply has a null create_time, which
        // describe prints as null.
        return """
            {"title":"T %1$s","create_time":%2$s,"update_time":%2$s,"conversation_id":"%1$s","is_archived":false,"current_node":"%1$s-b",
             "mapping":{"%1$s-r":{"id":"%1$s-r","message":null,"parent":null,"children":["%1$s-a"]},
              "%1$s-b":{"id":"%1$s-b","parent":"%1$s-a","children":[],"message":{"id":"%1$s-b","author":{"role":"assistant","metadata":{}},
                "create_time":null,"content":{"content_type":"text","parts":["hi"]},"recipient":"all"}},
              "%1$s-a":{"id":"%1$s-a","parent":"%1$s-r","children":["%1$s-b"],"message":{"id":"%1$s-a","author":{"role":"user","metadata":{}},
                "create_time":%2$s,"content":{"content_type":"%3$s","parts":[%4$s]},"recipient":"all"}}}}
            """.formatted(id, created, image == null ? "text" : "multimodal_text", parts);
    }

    static final String A = conversation("a", "1700000000.5", IMAGE);
    static final String B = conversation("b", "1600000000.25", IMAGE2);

    @BeforeEach
    void makeExports() throws IOException {
        folder = Files.createDirectories(dir.resolve("export"));
        // A is listed before B, and every source is expected to give a then b although B was
        // created earlier, so the conversations keep their file order.
        Files.writeString(folder.resolve("conversations.json"), "[" + A + "," + B + "]");
        Files.write(folder.resolve("file-Img1-photo.png"), PNG);
        // This image differs from PNG only in its last five bytes, so the two images have one size
        // but different contents.
        Files.write(folder.resolve("file-Img2-other.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 5, 4, 3, 2, 1});
        zip = dir.resolve("export.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Path p : List.of(folder.resolve("conversations.json"), folder.resolve("file-Img1-photo.png"))) {
                out.putNextEntry(new ZipEntry("export/" + p.getFileName()));
                out.write(Files.readAllBytes(p));
            }
        }
    }

    /**
     * Flattens each conversation to its id, created instant, title, and messages as id@created, so
     * a single list equality compares a whole source; create_time 1700000000.5 shows up with
     * milliseconds .500.
     */
    static List<String> describe(ConversationExport export) {
        return export.getConversations().stream()
                .map(c -> c.conversationId() + " " + c.created() + " " + c.title() + " "
                        + c.messages().stream().map(m -> m.id() + "@" + m.created()).toList())
                .toList();
    }

    @Test
    void everyKindOfSourceGivesTheSameConversations() throws IOException {
        Path split = Files.createDirectories(dir.resolve("split"));
        Files.writeString(split.resolve("conversations-000.json"), "[" + A + "]");
        Files.writeString(split.resolve("conversations-001.json"), "[" + B + "]");
        List<String> expected = List.of(
                "a 2023-11-14T22:13:20.500Z T a [a-a@2023-11-14T22:13:20.500Z, a-b@null]",
                "b 2020-09-13T12:26:40.250Z T b [b-a@2020-09-13T12:26:40.250Z, b-b@null]");
        // For the split case only conversations-000.json is passed, yet B from
        // conversations-001.json is expected too, so opening one numbered part also reads its
        // siblings.
        for (Path p : List.of(folder.resolve("conversations.json"), split.resolve("conversations-000.json"), folder, zip)) {
            assertEquals(expected, describe(ConversationExport.open(p, false)), p.toString());
        }
    }

    @Test
    void sourcesWithoutAConversationFileAreRefused() throws IOException {
        Path otherJson = Files.writeString(dir.resolve("other.json"), "[]");
        Path emptyFolder = Files.createDirectories(dir.resolve("empty"));
        Path emptyZip = dir.resolve("empty.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(emptyZip))) {
            out.putNextEntry(new ZipEntry("export/file-Img1-photo.png"));
            out.write(PNG);
        }
        // A JSON file with another name, an empty folder and a zip holding only an image each fail
        // with an IOException that names both accepted file names.
        for (Path p : List.of(otherJson, emptyFolder, emptyZip)) {
            IOException e = assertThrows(IOException.class, () -> ConversationExport.open(p, false), p.toString());
            assertTrue(e.getMessage().contains("conversations.json") && e.getMessage().contains("conversations-000.json"), e.getMessage());
        }
    }

    @Test
    void anImageIsCopiedOnceThenFoundInTheVault() throws IOException {
        ExportOptions options = new ExportOptions()
                .setImageLocationStrategy(new ImageLocationStrategy(ImageLocationStrategy.StrategyName.SAMEDIR, null));
        Path md = dir.resolve("vault/2023/11/T a.md");

        // Copies the image from the zip next to the markdown file, named after the given title
        // with the extension of its type, into vault folders that do not exist yet.
        ExportResult copied = ConversationExport.open(zip, false).exportFile(IMAGE, md, options, "T a");
        assertEquals(ExportResult.Status.EXPORTED, copied.status());
        assertEquals(md.resolveSibling("T a.png"), copied.path());
        assertArrayEquals(PNG, Files.readAllBytes(copied.path()));

        Path other = ConversationExport.open(folder, false).exportFile(IMAGE2, md, options, "T b").path();

        // a later run, from the unzipped folder, sees both copies (of one size) while scanning the vault
        ConversationExport later = ConversationExport.open(folder, false);
        // The fresh instance is told about both vault copies through indexFile before exporting,
        // so exportFile returns the absolute path of the matching copy instead of copying again,
        // even though the two copies have one size.
        later.indexFile(copied.path());
        later.indexFile(other);
        ExportResult found = later.exportFile(IMAGE, md, options, "T a");
        assertEquals(ExportResult.Status.FOUND_IN_VAULT, found.status());
        assertEquals(copied.path().toAbsolutePath(), found.path());
        assertEquals(ExportResult.Status.FOUND_IN_VAULT, later.exportFile(IMAGE2, md, options, "T b").status());
        assertEquals(ExportResult.Status.NOT_FOUND_IN_EXPORT, later.exportFile("file-service://file-Other", md, options, "x").status());
    }
}
