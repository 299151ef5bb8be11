package unnamed;

import java.util.function.Consumer;

/**
 * Builds a piece of Markdown, one fluent call at a time.
 */
public class ReportBlock {

    /**
     * The kind of a callout box (an Obsidian callout such as "&gt; [!tip]").
     */
    public static enum Level {
        BUG, WARNING, TIP
    }

    private final StringBuilder sb = new StringBuilder();

    /**
     * Appends text, formatted with {@link String#format} only if arguments are given.
     */
    public ReportBlock write(String fmt, Object... args) {
        if (fmt != null) {
            sb.append(args.length == 0 ? fmt : String.format(fmt, args));
        }
        return this;
    }

    /**
     * Appends a quiet remark, in italics.
     */
    public ReportBlock note(String fmt, Object... args) {
        return write("*").write(fmt, args).write("*");
    }

    public ReportBlock link(String text, String url) {
        return write("[" + Text.escape(text) + "](" + url + ")");
    }

    /**
     * Writes a heading on a line of its own.
     */
    public ReportBlock heading(String title) {
        return startLine().write("## ").write(title).newline();
    }

    public ReportBlock newline() {
        sb.append('\n');
        return this;
    }

    /**
     * Ends the current paragraph with a blank line, unless it is already ended.
     */
    public ReportBlock paragraph() {
        if (sb.length() > 0) {
            startLine();
            if (sb.length() < 2 || sb.charAt(sb.length() - 2) != '\n') {
                sb.append('\n');
            }
        }
        return this;
    }

    /**
     * Writes a paragraph of its own.
     */
    public ReportBlock paragraph(Consumer<ReportBlock> content) {
        paragraph();
        content.accept(this);
        return paragraph();
    }

    /**
     * Writes the content in place, as part of the current line.
     */
    public ReportBlock block(Consumer<ReportBlock> content) {
        content.accept(this);
        return this;
    }

    public ReportBlock indented(Consumer<ReportBlock> content) {
        return startLine().write(build(content).replaceAll("(?m)^(?=.)", "  "));
    }

    /**
     * Writes the content with each line behind "&gt; ", ended by a blank line.
     */
    public ReportBlock quote(Consumer<ReportBlock> content) {
        return startLine().write(Text.quote(build(content))).paragraph();
    }

    /**
     * Writes a fenced code block, its fence longer than any backtick run in the text.
     */
    public ReportBlock codeBlock(String lang, String text) {
        String fence = "```";
        while (text.contains(fence)) {
            fence += "`";
        }
        startLine().write(fence).write(lang).newline().write(text);
        return startLine().write(fence).newline();
    }

    /**
     * Writes a callout box; with no title it shows the name of its level.
     */
    public ReportBlock callout(Level level, String title, Consumer<ReportBlock> content) {
        String body = build(content);
        paragraph().write("> [!%s]", level.name().toLowerCase());
        if (title != null) {
            write(" ").write(title);
        }
        return newline().write(Text.quote(body)).paragraph();
    }

    /**
     * Starts an error report with a horizontal rule.
     */
    public ReportBlock errorLine() {
        return paragraph().write("---").newline();
    }

    /**
     * @return the Markdown written so far
     */
    public String build() {
        return sb.toString();
    }

    private ReportBlock startLine() {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
            sb.append('\n');
        }
        return this;
    }

    private static String build(Consumer<ReportBlock> content) {
        ReportBlock b = new ReportBlock();
        content.accept(b);
        return b.build();
    }
}
