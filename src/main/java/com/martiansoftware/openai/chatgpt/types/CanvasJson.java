package com.martiansoftware.openai.chatgpt.types;

/**
 * The JSON an assistant sends to create ("content") or update ("updates")
 * a canvas document.
 */
public class CanvasJson {

    private String content;
    private UpdateAction[] updates;

    public String content() {
        return content;
    }

    public UpdateAction[] updates() {
        return updates == null ? new UpdateAction[0] : updates;
    }

    /**
     * Replaces the first match of a regular expression in the document.
     */
    public static class UpdateAction {
        private String pattern;
        private String replacement;

        public String pattern() {
            return pattern;
        }

        public String replacement() {
            return replacement;
        }
    }
}
