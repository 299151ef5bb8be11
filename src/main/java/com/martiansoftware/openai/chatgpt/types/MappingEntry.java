/*
 * One node in a conversation's message tree: a message that may be null, and the id of its parent
 * node, which is null at the root.
 */
package com.martiansoftware.openai.chatgpt.types;

public class MappingEntry {

    private String id;
    private Message message;
    private String parent;
    private String[] children;


    public Message message() {
        return message;
    }

    public String parent() {
        return parent;
    }
}
