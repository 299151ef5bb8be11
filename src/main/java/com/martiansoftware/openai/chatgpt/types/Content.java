/*
 * Holds one content block of a chat message, whose content type string decides which of the other
 * fields carry data. The isX predicates compare that type against fixed names. text() builds plain
 * text from the parts array or falls back to the text field, and multiModalParts() wraps every
 * part for mixed-media blocks. toMarkdownDELETEME renders a few types to Markdown while printing
 * diagnostics to standard output.
 */
package com.martiansoftware.openai.chatgpt.types;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import unnamed.Text;

/**
 * A Content section of a message.
 *
 */
public class Content {

    /**
     * These type names are compared by isCT. Only text, code, tether quote and tether browsing
     * display get their own case in toMarkdownDELETEME.
     */
    private static final String CONTENTTYPE_TEXT = "text";

    private static final String CONTENTTYPE_CODE = "code";
    private static final String CONTENTTYPE_SYSTEM_ERROR = "system_error";
    private static final String CONTENTTYPE_MULTIMODAL_TEXT = "multimodal_text";
    private static final String CONTENTTYPE_TETHER_BROWSING_DISPLAY = "tether_browsing_display";
    private static final String CONTENTTYPE_TETHER_QUOTE = "tether_quote";
    private static final String CONTENTTYPE_EXECUTION_OUTPUT = "execution_output";
    private static final String CONTENTTYPE_STDERR = "stderr";
    private static final String CONTENTTYPE_SONIC_WEBPAGE = "sonic_webpage";
    private static final String CONTENTTYPE_THOUGHTS = "thoughts";
    private static final String CONTENTTYPE_COMPUTER_OUTPUT = "computer_output";

    private String content_type;

    /**
     * Parts can mix strings with other objects: text() reads only the String elements, while
     * multiModalParts() wraps every element.
     */
    private Object[] parts;

    /**
     * The content text.
     */
    private String text;

    /**
     * The language of the code, if this is a code block.
     */
    private String language;

    private String url;

    private Thought[] thoughts;
    
    private String domain;
    private String title;
    private String result;
    private String summary;
    private String status;
    private String content;
    
    
    public String contentType() {
        return content_type;
    }

    public boolean isText() {
        return isCT(CONTENTTYPE_TEXT);
    }

    public boolean isStderr() {
        return isCT(CONTENTTYPE_STDERR);
    }

    public boolean isCode() {
        return isCT(CONTENTTYPE_CODE);
    }

    public boolean isMultiModalText() {
        return isCT(CONTENTTYPE_MULTIMODAL_TEXT);
    }

    public boolean isThoughts() {
        return isCT(CONTENTTYPE_THOUGHTS);
    }
    
    public boolean isSystemError() {
        return isCT(CONTENTTYPE_SYSTEM_ERROR);
    }

    public boolean isTetherBrowsingDisplay() {
        return isCT(CONTENTTYPE_TETHER_BROWSING_DISPLAY);
    }

    public boolean isTetherQuote() {
        return isCT(CONTENTTYPE_TETHER_QUOTE);
    }
    
    public boolean isExecutionOutput() {
        return isCT(CONTENTTYPE_EXECUTION_OUTPUT);
    }
    
    public boolean isSonicWebpage() {
        return isCT(CONTENTTYPE_SONIC_WEBPAGE);
    }
    
    public boolean isComputerOutput() {
        return isCT(CONTENTTYPE_COMPUTER_OUTPUT);
    }
    
    /**
     * Calling equals on the constant returns false, rather than throwing NullPointerException,
     * when content_type is null.
     */
    private boolean isCT(String ct) {
        return ct.equals(contentType());
    }

    public String content() {
        return content;
    }

    /**
     * The language of the code, if this is a code block. "unknown" is rendered as "shell".
     */
    public String language() {
        return language;
    }

    /**
     * The raw "parts" array associated with this content block.
     */
    public Object[] parts() {
        return parts;
    }

    /**
     * parts must be non-null, because Stream.of on a null array throws NullPointerException, so
     * check hasParts() first.
     */
    public List<MultiModalPart> multiModalParts() {
        return
              Stream.of(parts)
                    .map(MultiModalPart::new)
                    .collect(Collectors.toList());
    }

    public boolean hasParts() {
        return parts != null && parts.length > 0;
    }

    /**
     * The text of this block, joined from its non-blank string parts, or its "text" field if it has no string parts.
     */
    public String text() {
        if (!hasParts() || Stream.of(parts).noneMatch(String.class::isInstance)) {
            // A null text field reads as "".
            return text == null ? "" : text;
        }
        String result = "";
        // Joining happens only when the first part is a String, so parts such as [map, "x"] give
        // "". Each string is trimmed and blanks are dropped, so ["  a ", 5, "", "b"] yields "a", a
        // line separator, then "b".
        if (hasParts() && (parts()[0] instanceof String)) {
            StringBuilder sb = new StringBuilder();
            for (Object pp: parts) {
                if (pp instanceof String s1) {
                    s1 = s1.trim();
                    if (s1.length() > 0) {
                        if (sb.length() > 0) {
                            sb.append(String.format("%n"));
                        }
                        sb.append(s1);
                    }
                }
            }
            result = sb.toString();
        }
        return result;
    }
    
    public Thought[] thoughts() {
        // Never returns null, so callers can iterate without a check.
        return thoughts == null ? new Thought[0] : thoughts;
    }

    private void log() {
        System.out.format("type: %s  parts: %d%n",
                content_type, (hasParts() ? parts.length : 0));
    }

    public String toMarkdownDELETEME() {

        // Prints diagnostics to standard output for multi-part blocks and for non-text types
        // before rendering.
        if (parts() != null && parts().length > 1) {
            System.out.format("Parts length is %d!%n", parts().length);
        }
        if (!CONTENTTYPE_TEXT.equals(content_type)) {
            System.out.println(content_type);
        }

        // Switching on a null content_type throws NullPointerException.
        return
                switch (content_type) {
                    case CONTENTTYPE_TEXT -> Text.normalize(text());
                    // Uses the raw text field, not text(), so string parts are ignored here.
                    case CONTENTTYPE_CODE -> String.format("```%s%n%s%n```",
                            "unknown".equals(language)
                                    ? "shell"
                                    : language,
                            text);
                    // Each line of text becomes a Markdown quote. For example, text "a\nb" with
                    // url u gives "From [u](u):", then "> a" and "> b". text must be non-null for
                    // lines().
                    case CONTENTTYPE_TETHER_QUOTE -> String.format("From [%s](%s):%n%s%n%n",
                            url, url,
                            text.lines()
                                    .map(s -> String.format("> %s%n", s))
                                    .collect(Collectors.joining("")));
                    // Browsing display blocks render to null, not to an empty string.
                    case CONTENTTYPE_TETHER_BROWSING_DISPLAY -> null;
                    default -> {
                        log();
                        yield text();
                    }
                };
    }
}
