package com.martiansoftware.openai.chatgpt.types;

import java.util.Objects;

/**
 * The kind of a message: its author's role and name, its recipient and its
 * content type.  Messages of the same kind have equal types.
 */
public class MessageType {

    private final String role;
    private final String name;
    private final String recipient;
    private final String contentType;

    public MessageType(Message m) {
        this.role = m.author().role();
        this.name = m.author().rawName();
        this.recipient = m.recipient();
        this.contentType = m.content().contentType();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageType t
                && Objects.equals(role, t.role)
                && Objects.equals(name, t.name)
                && Objects.equals(recipient, t.recipient)
                && Objects.equals(contentType, t.contentType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(role, name, recipient, contentType);
    }
}
