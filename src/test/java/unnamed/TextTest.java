/*
 * Checks Text's markdown helpers (escaping, quoting user text, and turning citations and
 * references into links), along with ReportBlock output, UrlEscaper's escaping of each segment,
 * and ResponseText's test for a whole JSON object.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.martiansoftware.openai.chatgpt.types.Message;
import com.squareup.moshi.Moshi;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class TextTest {

    @Test
    void escapeShowsMarkdownSpecialsLiterally() {
        // Each markdown special gets one backslash, and an existing backslash is doubled so it
        // stays literal.
        assertEquals("a \\*b\\* \\_c\\_ \\`d\\` \\[e\\](f) \\#tag \\<g\\> h\\|i \\~\\~j\\~\\~ \\$1 \\\\n",
                Text.escape("a *b* _c_ `d` [e](f) #tag <g> h|i ~~j~~ $1 \\n"));
        assertEquals("plain text, 1. - + ! ( ) .", Text.escape("plain text, 1. - + ! ( ) ."));
    }

    @Test
    void quotePutsEveryLineBehindAMarker() {
        // CRLF counts as a line break, trailing blank lines are dropped, and an inner blank line
        // becomes a bare marker with no trailing space.
        assertEquals("> a\n>\n> b\n", Text.quote("a\r\n\r\nb\n\n"));
        assertEquals("", Text.quote(""));
        // the user's words: literal, quoted, a quote marker of their own escaped
        assertEquals("> \\> not a quote\n> \\#1\n", Text.prepareUserText("> not a quote\r\n#1  \n"));
    }

    @Test
    void codeBlocksAndNotesKeepTheirTextIntact() {
        String md = new ReportBlock().write("100%").note("50% off").codeBlock("md", "```\nx\n```").build();
        // The note and the code block text pass through unescaped; the fence grows to four
        // backticks because the content contains three.
        assertEquals("100%*50% off*\n````md\n```\nx\n```\n````\n", md);
        // A callout without a title writes just its level marker, quotes each body line, and
        // leaves a blank line before what follows.
        assertEquals("> [!bug]\n> x\n\ny", new ReportBlock().callout(ReportBlock.Level.BUG, null, b -> b.write("x")).write("y").build());
    }

    private static Message message(String text, String metadata) throws IOException {
        return new Moshi.Builder().build().adapter(Message.class).fromJson("""
                {"id":"m","author":{"role":"assistant"},"content":{"content_type":"text","parts":["%s"]},"metadata":%s}"""
                .formatted(text, metadata));
    }

    @Test
    void contentOfTurnsCitationsAndReferencesIntoLinks() throws IOException {
        // Citation 4..7 covers "[1]" in "See [1]" and becomes a link with its escaped title, or
        // the URL when there is no title; a zero-length span is ignored. Hidden references vanish,
        // alt text is kept as given, and sources become comma-separated links.
        Message m = message("See [1] and [2].\\ue200hidden\\ue201 Also \\ue200x\\ue201 and \\ue200y\\ue201.", """
                {"citations":[{"start_ix":4,"end_ix":7,"metadata":{"title":"One [a]","url":"https://one"}},
                              {"start_ix":12,"end_ix":15,"metadata":{"url":"https://two"}},
                              {"start_ix":0,"end_ix":0,"metadata":{"url":"https://ignored"}}],
                 "content_references":[{"matched_text":"\\ue200hidden\\ue201","type":"hidden","alt":"nope"},
                                       {"matched_text":"\\ue200x\\ue201","alt":"([X](https://x))"},
                                       {"matched_text":"\\ue200y\\ue201","sources":[{"title":"Y","url":"https://y"},{"url":"https://z"}]}]}""");
        assertEquals("See [One \\[a\\]](https://one) and [https://two](https://two). Also ([X](https://x)) and [Y](https://y), [https://z](https://z).",
                Text.contentOf(m));
    }

    @Test
    void linksAreEscapedBySegmentKeepingPlusSignsPortsAndDrives() {
        // Each segment is percent-encoded (space as %20, plus as %2B), while an existing %2F, the
        // query, the fragment, a scheme with its port and a drive letter are kept, with
        // backslashes turned into slashes.
        assertEquals("2023/11/C%2B%2B%20tips.md", UrlEscaper.escape("2023/11/C++ tips.md"));
        assertEquals("a%20b/c%2Fd.md?q=x%26y&r=1#top", UrlEscaper.escape("a b/c%2Fd.md?q=x%26y&r=1#top"));
        assertEquals("http://localhost:8080/a%20b", UrlEscaper.escape("http://localhost:8080/a b"));
        assertEquals("C:/Users/me/a%20b.png", UrlEscaper.escape("C:\\Users\\me\\a b.png"));
    }

    @Test
    void onlyACompleteJsonObjectIsJson() {
        // Whitespace around the object is allowed, but a truncated object or a top-level array is
        // not JSON here.
        assertTrue(new ResponseText(" {\"content\":\"x\"}\n").isJson());
        assertFalse(new ResponseText("{\"content\":\"trunc").isJson());
        assertFalse(new ResponseText("[1]").isJson());
    }
}
