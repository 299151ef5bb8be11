package unnamed;

import com.martiansoftware.openai.chatgpt.types.Conversation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * A Markdown file: its front matter, read from the file if there is one, and
 * the body that the renderers write.  Saving keeps every front-matter key it
 * read, whether or not it owns it.
 */
public class ReportWriter extends ReportBlock {

    private final Path path;
    private final Map<String, Object> frontMatter = new LinkedHashMap<>();

    /**
     * @param path the Markdown file; if it exists, its front matter is read (its body is not)
     */
    public ReportWriter(Path path) {
        this.path = path;
        if (Files.isRegularFile(path)) {
            try (Stream<String> lines = TextFiles.lines(path)) {
                List<String> header = new FrontMatter(lines, true).getHeader();
                if (!header.isEmpty()) {
                    ((Map<?, ?>) YamlHeader.parseYaml(header)).forEach((k, v) -> frontMatter.put(String.valueOf(k), v));
                }
            } catch (IOException | RuntimeException e) {
                Log.debug("no front matter read from %s: %s", path, e);
            }
        }
    }

    public Path getPath() {
        return path;
    }

    /**
     * @return the title the user gave this file, if any
     */
    public Optional<String> getTitle() {
        return string("title");
    }

    /**
     * @return the ChatGPT title saved by a previous export, if any
     */
    public Optional<String> getConversationTitle() {
        return string("chatGPT_title");
    }

    public String getConversationId() {
        return string("chatGPT_conversation_id").orElse(null);
    }

    public Instant getConversationUpdated() {
        return frontMatter.get("chatGPT_updated") instanceof Instant i ? i : null;
    }

    public boolean isFlagSet(String key) {
        return Boolean.TRUE.equals(frontMatter.get(key));
    }

    public ReportWriter setFrontMatter(String key, Object value) {
        frontMatter.put(key, value);
        return this;
    }

    public ReportWriter setConversation(Conversation c) {
        return setFrontMatter("chatGPT_conversation_id", c.conversationId())
                .setFrontMatter("chatGPT_title", c.title())
                .setFrontMatter("chatGPT_created", c.created())
                .setFrontMatter("chatGPT_updated", c.updated())
                .setFrontMatter("chatGPT_url", c.url());
    }

    /**
     * @return the front matter, to which {@link TraceLog#record} adds
     */
    public Map<String, Object> trace() {
        return frontMatter;
    }

    /**
     * Writes the front matter and the body to the file, creating its directory if needed.
     */
    public void save() throws IOException {
        StringBuilder out = new StringBuilder();
        if (!frontMatter.isEmpty()) {
            out.append("---\n").append(YamlHeader.dumpYaml(frontMatter)).append("---\n");
        }
        out.append(build());
        Files.createDirectories(path.toAbsolutePath().getParent());
        TextFiles.write(path, out.toString());
    }

    private Optional<String> string(String key) {
        return Optional.ofNullable(frontMatter.get(key)).map(String::valueOf);
    }
}
