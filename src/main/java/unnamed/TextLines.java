/*
 * Splits text into lines after turning CRLF and lone CR into LF. Keeps an unmodifiable list of the
 * lines and records whether the text ended with a newline.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class TextLines {
    private final List<String> lines;
    private final boolean endsWithNewline;

    TextLines(String multilineText) {
        // CRLF must be replaced first; replacing CR first would turn each CRLF into two line
        // breaks.
        var s = multilineText.replaceAll("\r\n", "\n").replaceAll("\r", "\n");

        List<String> parts = new ArrayList<>();

        int next = 0;

        var m = Pattern.compile("\n").matcher(s);
        while (m.find()) {
            parts.add(s.substring(next, m.start()));
            next = m.end();
        }

        // A trailing newline adds no empty last line: "a\nb\n" gives [a, b], "a\n\nb" gives [a,
        // "", b] and "" gives no lines.
        if (next < s.length()) {
            parts.add(s.substring(next));
        }

        this.lines = Collections.unmodifiableList(parts);
        // Records what the list cannot show, since "a" and "a\n" both yield [a].
        this.endsWithNewline = s.endsWith("\n");
    }

    public List<String> getLines() {
        return lines;
    }

    public boolean hasTrailingNewline() {
        return this.endsWithNewline;
    }
}
