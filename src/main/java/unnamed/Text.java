package unnamed;

import com.martiansoftware.openai.chatgpt.types.Message;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Turns the texts of a ChatGPT export into Markdown.
 */
public class Text {

    /** characters that Markdown (or Obsidian: tags, math, tables) would otherwise interpret */
    private static final String SPECIAL = "\\`*_[]<>#|~$";

    /**
     * @return the text with its Markdown-special characters escaped, so that it shows literally
     */
    public static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (SPECIAL.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * @return the text with Unix line endings, no trailing whitespace and a final line end
     */
    public static String normalize(String s) {
        String n = (s == null ? "" : s).replace("\r\n", "\n").replace('\r', '\n').stripTrailing();
        return n.isEmpty() ? n : n + "\n";
    }

    /**
     * @return each line of the text behind "&gt; "
     */
    public static String quote(String s) {
        return new TextLines(s.stripTrailing()).getLines().stream()
                .map(l -> l.isEmpty() ? ">\n" : "> " + l + "\n")
                .collect(Collectors.joining());
    }

    /**
     * @return the user's words, shown literally and quoted so they stand apart from ChatGPT's
     */
    public static String prepareUserText(String s) {
        return quote(escape(normalize(s)));
    }

    /**
     * @return the message's text with its citations and content references turned into Markdown links
     */
    public static String contentOf(Message m) {
        String text = m.text();
        if (m.metadata() == null) {
            return text;
        }
        List<Message.Metadata.Citation> citations = m.metadata().citations();
        for (int i = citations.size() - 1; i >= 0; i--) {
            var c = citations.get(i);
            if (c.endIdx() <= text.length()) {
                String title = c.title().isBlank() ? c.url() : c.title();
                text = text.substring(0, c.startIdx()) + link(title, c.url()) + text.substring(c.endIdx());
            }
        }
        for (var r : m.metadata().contentReferences()) {
            String matched = r.matchedText();
            int at = matched == null || matched.isEmpty() ? -1 : text.indexOf(matched);
            if (at >= 0) {
                text = text.substring(0, at) + replacementOf(r) + text.substring(at + matched.length());
            }
        }
        return text;
    }

    /**
     * Writes a message answered from a web search, its citations as links.
     */
    public static void writeCitations(ReportBlock out, Message m) {
        out.write(normalize(contentOf(m)));
    }

    private static String replacementOf(Message.ContentReference r) {
        if (Message.ContentReference.TYPE_HIDDEN.equals(r.type())) {
            return "";
        }
        if (r.alt() != null && !r.alt().isBlank()) {
            return r.alt();
        }
        if (r.url() != null) {
            String title = r.metadata() == null || r.metadata().title() == null ? r.url() : r.metadata().title();
            return link(title, r.url());
        }
        return Stream.of(r.sources())
                .filter(s -> s.url() != null)
                .map(s -> link(s.title() == null ? s.url() : s.title(), s.url()))
                .collect(Collectors.joining(", "));
    }

    private static String link(String text, String url) {
        return new ReportBlock().link(text, url).build();
    }
}
