/*
 * Models one exported conversation: its title, archive flag, id, and a map of message nodes linked
 * by parent ids. messages() rebuilds the visible thread by walking from current_node up to the
 * root. compareTo orders conversations by creation time, then by title, then by id.
 */
package com.martiansoftware.openai.chatgpt.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Conversation extends Timestamped implements Comparable<Conversation> {

    private String title;

    // Key is the ID of the mapping entry.  To walk the conversation, start at
    // current_node and follow the parent links.
    private Map<String, MappingEntry> mapping;
    private String current_node;
    private String conversation_id;
    private boolean is_archived;


    /**
     * Returns the messages in this conversation, oldest to newest.
     */
    public List<Message> messages() {
        List<Message> result = new ArrayList<>();
        String m = current_node;
        // Nodes without a message are skipped but their parent is still followed. Every id reached
        // must be in mapping, or me.message() throws NullPointerException.
        while (m != null) {
            MappingEntry me = mapping.get(m);
            if (me.message() != null) {
                result.add(me.message());
            }
            m = me.parent();
        }
        Collections.reverse(result);
        return result;
    }

    public String conversationId() {
        return conversation_id;
    }
    @Override
    public int compareTo(Conversation o) {
        // Equal ids compare as 0 before any other field is checked, so the id alone decides
        // equality and also breaks ties.
        if (this.conversation_id.equals(o.conversation_id)) {
            return 0;
        } else {
            int n = created().compareTo(o.created());
            if (n != 0) {
                return n;
            } else {
                n = this.title().compareTo(o.title());
                if (n != 0) {
                    return n;
                } else {
                    return this.conversation_id.compareTo(o.conversation_id);
                }
            }
        }
    }

    public String title() {
        String s = (title == null ? "" : title).trim();
        // Blank titles and "New Chat" in any case become "New Chat " plus the id, e.g. "new chat"
        // with id abc gives "New Chat abc". The check uses the untrimmed title; a null title is
        // caught by isEmpty before equalsIgnoreCase is reached.
        if (s.isEmpty() || title.equalsIgnoreCase("New Chat")) {
            s = "New Chat " + conversation_id;
        }
        return s;
    }

    public boolean isArchived() {
        return is_archived;
    }

    public String url() {
        return "https://chat.openai.com/c/" + conversationId();
    }
}
