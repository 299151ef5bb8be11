package com.martiansoftware.openai.chatgpt.types;

/**
 * The author of a message.
 */
public class Author {

    private static final String ROLE_USER = "user";
    private static final String ROLE_ASSISTANT = "assistant";
    private static final String ROLE_TOOL = "tool";
    private static final String ROLE_SYSTEM = "system";

    private String role;
    private String name;
    private Metadata metadata;

    public String role() {
        return role;
    }

    /**
     * The author's name as given by the export, e.g. a tool name such as "browser".
     */
    public String rawName() {
        return name;
    }

    /**
     * The real author named in the author's metadata, e.g. "tool:web".
     */
    public String realAuthor() {
        return metadata == null ? null : metadata.real_author;
    }

    public boolean isUser() {
        return ROLE_USER.equals(role);
    }

    public boolean isAssistant() {
        return ROLE_ASSISTANT.equals(role);
    }

    public boolean isTool() {
        return ROLE_TOOL.equals(role);
    }

    public boolean isSystem() {
        return ROLE_SYSTEM.equals(role);
    }

    public static class Metadata {
        private String real_author;
    }
}
