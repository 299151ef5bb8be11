/*
 * Splits lines into a front-matter header and a body. The header is the text between a first line
 * of exactly "---" and the next such line. The constructor parses at once; with headerOnly set,
 * the body stays an empty list. Header and body are subList views of the list being parsed.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class FrontMatter {
    private List<String> body = new LinkedList<>();
    private List<String> header = new LinkedList<>();


    FrontMatter(List<String> lines, boolean headerOnly) {
        parse(lines, headerOnly);
    }

    FrontMatter(Stream<String> lines, boolean headerOnly) {
        this(lines.collect(Collectors.toList()), headerOnly);
    }

    List<String> getBody() {
        return this.body;
    }

    List<String> getHeader() {
        return this.header;
    }

    private int findFrontMatterEnd(List<String> lines) {
        if (!"---".equals(lines.get(0))) {
            return -1;
        }
        int cnt = 0;
        for (var s : lines) {
            if (cnt > 0 && "---".equals(s)) {
                return cnt;
            }
            ++cnt;
        }
        return -1;
    }

    private void parse(List<String> lines, boolean headerOnly) {
        // Empty input leaves both lists empty; this guard also keeps lines.get(0) from throwing.
        if (lines.isEmpty()) {
            return;
        }
        int frontMatterEnd = findFrontMatterEnd(lines);

        // Without a complete pair of markers every line counts as body, including an unclosed
        // opening "---".
        if (-1 == frontMatterEnd) {
            this.header = Collections.EMPTY_LIST;
            if (!headerOnly) {
                this.body = lines.subList(0, lines.size());
            }
        } else {
            // Both markers are excluded: header spans indices 1 to end-1 and body starts after the
            // closing marker.
            this.header = lines.subList(1,frontMatterEnd);
            if (!headerOnly) {
                this.body = lines.subList(frontMatterEnd + 1, lines.size());
            }
        }
    }
}
