/*
 * Each test builds a small export in a temporary folder, runs the keep command through Main.run
 * with standard output and error captured, and then checks the exit code, the printed summary and
 * the Markdown files left in the vault. The export helper shapes all the data: conversations ten
 * days apart whose update times rise with their index, each with a user question, an answer and a
 * tool message pointing at an image, though only the first image has a file. Several tests run
 * keep twice over one export to check what the second run finds, skips or rewrites.
 */
package com.martiansoftware.chatkeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs "keep" as Main does over exports built here, and reads what it wrote and printed.
 */
class KeepCommandTest {

    /**
     * JUnit makes a fresh directory for each test, so exports and vaults never carry over from one
     * test to the next.
     */
    @TempDir
    Path dir;

    /**
     * Builds one mapping entry keyed by the message id; a null parent or name becomes JSON null,
     * else a quoted string, while content is spliced in as raw JSON and must already be valid.
     */
    private static String message(String id, String parent, String role, String name, String content) {
        return """
            "%s":{"id":"%s","parent":%s,"message":{"id":"%s","author":{"role":"%s","name":%s},"create_time":1700000000,
              "content":%s,"recipient":"all","metadata":{}}}""".formatted(id, id, parent == null ? "null" : '"' + parent + '"',
                id, role, name == null ? "null" : '"' + name + '"', content);
    }

    /** Writes an export of n conversations, ten days apart, the first with a generated image. */
    private Path export(int n) throws IOException {
        // Joins the conversation objects into a JSON array, supplying the commas and brackets.
        StringJoiner conversations = new StringJoiner(",", "[", "]");
        for (int i = 0; i < n; i++) {
            // Chains three messages, question to answer to image tool message, each naming the one
            // before as parent; the tool message points at asset file-Img followed by the index.
            String mapping = message("u" + i, null, "user", null, "{\"content_type\":\"text\",\"parts\":[\"Question %d\"]}".formatted(i))
                    + "," + message("a" + i, "u" + i, "assistant", null, "{\"content_type\":\"text\",\"parts\":[\"Answer %d\"]}".formatted(i))
                    + "," + message("g" + i, "a" + i, "tool", "dalle.text2im",
                            "{\"content_type\":\"multimodal_text\",\"parts\":[{\"content_type\":\"image_asset_pointer\","
                                    + "\"asset_pointer\":\"file-service://file-Img%d\"}]}".formatted(i));
            // Times step by 864000 seconds, ten days: conversation 2 starts at 1701728000 and is
            // updated 100 seconds later, so a higher index is always more recent in both orders.
            // current_node names the tool message at the end of the chain.
            conversations.add("""
                {"title":"Chat %d","create_time":%d,"update_time":%d,"conversation_id":"c%d","current_node":"g%d","mapping":{%s}}"""
                    .formatted(i, 1700000000 + i * 864000, 1700000100 + i * 864000, i, i, mapping));
        }
        Path export = Files.createDirectories(dir.resolve("export"));
        Files.writeString(export.resolve("conversations.json"), conversations.toString());
        // Only conversation 0's image has a file, named after its asset id; its first eight bytes
        // are the ones Streams.readContentType takes as png.
        Files.write(export.resolve("file-Img0-cat.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 7, 7, 7, 7});
        return export;
    }

    private record Run(int code, String out, String err) {}

    /**
     * Prepends the command name, runs Main in this thread and returns its exit code together with
     * everything it printed.
     */
    private static Run keep(String... args) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream outBuf = new ByteArrayOutputStream(), errBuf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBuf, true));
        System.setErr(new PrintStream(errBuf, true));
        try {
            String[] all = Stream.concat(Stream.of("keep"), Stream.of(args)).toArray(String[]::new);
            return new Run(Main.run(all), outBuf.toString(), errBuf.toString());
        } finally {
            // The real streams are put back in finally, so a run that throws does not leave later
            // tests printing into this buffer.
            System.setOut(out);
            System.setErr(err);
        }
    }

    /**
     * Lists matching files under root sorted by path, so two listings of the same tree compare
     * equal; a missing root gives an empty list instead of the exception Files.walk would throw.
     */
    private static List<Path> files(Path root, String suffix) throws IOException {
        if (!Files.exists(root)) {
            return List.of();
        }
        try (Stream<Path> s = Files.walk(root)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().toList();
        }
    }

    @Test
    void keepWritesOneFilePerConversationInDateFoldersAndTwoIndexes() throws IOException {
        Path vault = dir.resolve("vault");
        Run run = keep(export(3).toString(), vault.toString());
        assertEquals(0, run.code(), run.err());
        assertTrue(run.out().contains("3 converted to markdown"), run.out());
        List<Path> md = files(vault, ".md");
        // Three conversation files plus the two index files.
        assertEquals(5, md.size(), md.toString());
        Path chat0 = md.stream().filter(p -> p.endsWith("Chat 0.md")).findFirst().orElseThrow();
        // The file lies two folders below the vault: its relative path has three names, minus one
        // for the file itself.
        assertEquals(2, vault.relativize(chat0).getNameCount() - 1, "year/month folders: " + chat0);
        String text = Files.readString(chat0);
        assertTrue(text.startsWith("---\nchatGPT_conversation_id: c0\n"), text);
        assertTrue(text.contains("## Chat 0\n") && text.contains("(https://chat.openai.com/c/c0)") && text.contains("Answer 0"), text);
        String byUpdate = Files.readString(vault.resolve("ChatGPT Conversations by Last Activity.md"));
        // The last-activity index lists Chat 2, updated latest, before Chat 0.
        assertTrue(byUpdate.indexOf("[Chat 2](") < byUpdate.indexOf("[Chat 0]("), byUpdate);
        // Index links use the path relative to the vault, with spaces written as %20.
        assertTrue(byUpdate.contains("(" + vault.relativize(chat0).toString().replace(" ", "%20") + ")"), byUpdate);
        assertTrue(Files.readString(vault.resolve("ChatGPT Conversations by Date Started.md")).contains("chatGPT_conversation_indexByCreation: true"));
    }

    @Test
    void aSecondRunFindsTheFilesWhereverTheyWereMovedAndSkipsThemUnlessForced() throws IOException {
        Path export = export(3), vault = dir.resolve("vault");
        keep(export.toString(), vault.toString());
        Path chat1 = files(vault, "Chat 1.md").get(0);
        // Moving and renaming the file means the next run cannot find it by its old path or name.
        Path moved = Files.move(chat1, Files.createDirectories(vault.resolve("mine")).resolve("Kept.md"));

        // -v makes the run print where each existing conversation file was found.
        Run again = keep("-v", export.toString(), vault.toString());
        assertTrue(again.out().contains("\"Chat 1\" found at mine/Kept.md"), again.out());
        assertTrue(again.out().contains("3 skipped because they are unchanged since a previous export"), again.out());
        assertTrue(Files.readString(vault.resolve("ChatGPT Conversations by Last Activity.md")).contains("(mine/Kept.md)"));

        // --force rewrites even unchanged conversations; the rewrite goes to the moved file, so
        // the old path stays empty and the count stays at five.
        Run forced = keep("--force", export.toString(), vault.toString());
        assertTrue(forced.out().contains("3 converted to markdown"), forced.out());
        assertFalse(Files.exists(chat1));
        assertTrue(Files.readString(moved).contains("Answer 1"));
        assertEquals(5, files(vault, ".md").size());
    }

    @Test
    void aDryRunWritesNothing() throws IOException {
        Path vault = dir.resolve("vault");
        Run run = keep("--dryrun", "-i", "samedir", export(2).toString(), vault.toString());
        assertEquals(0, run.code(), run.err());
        assertTrue(run.out().contains("2 would have been converted to markdown if this were not a dry run"), run.out());
        // Only conversation 0's image has a source file, so one image would be exported although
        // both conversations point at an image.
        assertTrue(run.out().contains("Would have exported 1 new image if this were not a dry run."), run.out());
        // Not even the vault folder is created.
        assertFalse(Files.exists(vault));
    }

    @Test
    void theFreeVersionSkipsThe31stConversation() throws IOException {
        Path vault = dir.resolve("vault");
        // 31 conversations, one past the limit, so the last one, named Chat 30 because names count
        // from 0, is skipped.
        Run run = keep("-v", export(31).toString(), vault.toString());
        assertTrue(run.out().contains("Skipping because of limitations for the free version: Chat 30"), run.out());
        assertTrue(run.out().contains("1 skipped because of limitations for the free version"), run.out());
        assertTrue(files(vault, "Chat 30.md").isEmpty());
        // 30 converted conversations plus the two indexes.
        assertEquals(32, files(vault, ".md").size());
    }

    @Test
    void anImageCopiedBesideItsConversationIsFoundAgainNotCopiedTwice() throws IOException {
        Path export = export(1), vault = dir.resolve("vault");
        Run first = keep("--images", "samedir", export.toString(), vault.toString());
        assertTrue(first.out().contains("Exported 1 new image."), first.out());
        List<Path> images = files(vault, ".png");
        assertEquals(1, images.size());
        assertTrue(Files.exists(images.get(0).resolveSibling("Chat 0.md")));
        // The link holds just the image's file name, since the image sits in the same folder as
        // the Markdown.
        assertTrue(Files.readString(images.get(0).resolveSibling("Chat 0.md")).contains("![image](" + images.get(0).getFileName() + ")"));

        Run second = keep("--images", "samedir", "--force", export.toString(), vault.toString());
        assertTrue(second.out().contains("Found 1 previously-exported image."), second.out());
        // The forced rerun reuses the earlier copy and leaves exactly the same png files.
        assertEquals(images, files(vault, ".png"));
    }

    @Test
    void badArgumentsAreRefusedWithTheirMessages() throws IOException {
        Path export = export(1), vault = dir.resolve("vault");
        Path file = Files.writeString(dir.resolve("file.txt"), "x");
        // Each case gives the expected error text first, then the command-line arguments.
        for (String[] c : List.of(
                new String[] {"I can't find an export file or directory named", dir.resolve("missing").toString(), vault.toString()},
                new String[] {"as an output directory because there's already something there that is *not* a directory",
                        export.toString(), file.toString()},
                new String[] {"is not inside of the output directory", "--path", "../elsewhere", export.toString(), vault.toString()},
                new String[] {"The fixed location you specified for images", "-i", "fixed:" + dir.resolve("imgs"), export.toString(), vault.toString()},
                new String[] {"attempts to traverse out of the conversation's directory", "-i", "subdir:../imgs", export.toString(), vault.toString()})) {
            // Drops the expected text and passes only the arguments.
            Run run = keep(List.of(c).subList(1, c.length).toArray(String[]::new));
            // Every refusal exits with code 2.
            assertEquals(2, run.code());
            assertTrue(run.err().contains(c[0]), run.err());
        }
        // None of the rejected runs creates the vault.
        assertFalse(Files.exists(vault));
    }
}
