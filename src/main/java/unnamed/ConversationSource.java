/*
 * Holds the state shared by conversation sources: the parsed conversation list and an ExportIndex
 * created with each instance. Subclasses parse JSON with parseConversations and store the result
 * through setConversations, and getConversations then returns it. collectUniqueMessages walks
 * those conversations to gather message keys. File indexing and export both delegate to the same
 * index, and this source is passed along to findOrCopy.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ConversationExporter;
import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import okio.Okio;

/**
 * Common state and behavior for conversation export sources.
 */
abstract class ConversationSource implements ConversationExport {

    /**
     * Stays null until setConversations runs, and getConversations returns it as is, so a caller
     * before that sees null.
     */
    protected List<Conversation> conversations;
    protected ExportIndex index;

    ConversationSource(){
        this.index = new ExportIndex();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Conversation> getConversations() {
        return conversations;
    }

    /**
     * Stores the source's conversation list.
     *
     * @param conversations parsed conversations
     */
    final void setConversations(List<Conversation> conversations) {
        // A null list becomes an empty one; a non-null one is copied and wrapped read-only, so
        // later changes to the caller's list don't show through.
        if (conversations == null) {
            this.conversations = Collections.emptyList();
        } else {
            this.conversations = Collections.unmodifiableList(new ArrayList<>(conversations));
        }
    }

    final List<Conversation> parseConversations(InputStream in) throws IOException {
        // A new Moshi instance is built on each call, and the adapter reads a top-level JSON array
        // of Conversation objects.
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<List<Conversation>> adapter = moshi.adapter(Types.newParameterizedType(List.class, Conversation.class));
        List<Conversation> conversations = adapter.fromJson(Okio.buffer(Okio.source(in)));
        // A JSON null document yields an empty list; null elements are dropped silently, while
        // conversations without an ID are reported as issues and then dropped.
        return conversations == null ? Collections.emptyList()
                : conversations.stream()
                .filter(Objects::nonNull)
                .filter(c -> {
                    if (c.conversationId() == null) {
                        // Ignore conversations without a conversation ID
                        ErrorReporter.recordIssue(new ConversationExporter.ExportError(
                                null,
                                null,
                                "Conversation \"%s\" has no conversation ID.  Skipping it.".formatted(c.title()),
                                null
                        ));
                        return false;
                    }
                    return true;
                })
                .collect(Collectors.toList());
    }

    Set<MessageKey> collectUniqueMessages() {
        Set<MessageKey> keys = new HashSet<>();
        MessageVisitor v = new MessageCollector();
        for (var c : getConversations()) {
            for (var m : c.messages()) {
                // Each key handed to the callback goes into a HashSet, so a key produced by
                // several messages or conversations is kept once.
                v.visit(m, k -> keys.add(k));
            }
        }
        return keys;
    }

    @Override
    public void indexFile(Path p) {
        index.indexFile(p);
    }

    @Override
    public ExportResult exportFile(String idReference, Path dest, ExportOptions options, String baseName) throws IOException {
        // This source is passed to the index as the data source for the lookup or copy.
        return index.findOrCopy(idReference, dest, options, baseName, this);
    }
}
