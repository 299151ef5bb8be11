/*
 * Serves as the catch-all renderer: it accepts every message and returns HANDLED on every path.
 * Messages matching any added filter produce no output. Others get a note naming their content
 * type and id, and the first one seen for each MessageType is kept in a static map that
 * getFirstByType exposes read-only.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.martiansoftware.openai.chatgpt.types.MessageType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

public class HiddenMessageRenderer extends Renderer {
    /**
     * Filters are ORed onto an always-false start, so with none added every message counts as
     * unknown.
     */
    private Predicate<Message> hiddenMessages = m -> false;

    HiddenMessageRenderer() {
      super(m -> true);
    }

    public HiddenMessageRenderer addFilter(Predicate<Message> pred) {
      hiddenMessages = hiddenMessages.or(pred);
      return this;
    }

    /**
     * Static, so it is shared by all instances and spans every conversation rendered; nothing here
     * clears it, so each type is recorded once.
     */
    private static final Map<MessageType, Message> firstByType = new HashMap<>();
    private void remember(ReportWriter writer, Message message, Conversation conversation) {
      if (!firstByType.containsKey(message.messageType())) {
        // Attaches the conversation to the stored message so it carries its context after this
        // render call returns.
        message.setConversationId(conversation.conversationId());
        message.setConversation(conversation);
        firstByType.put(message.messageType(), message);
      }
    }

    public static Map<MessageType, Message> getFirstByType() {
      return Collections.unmodifiableMap(firstByType);
    }

    /** Render a message. */
    @Override
    public Result render(
        ReportWriter writer, Message message, Conversation conversation, ExportOptions options) {
      if (!hiddenMessages.test(message)) {
        // messages not matched by any filter are remembered, first one per type
        remember(writer, message, conversation);
        writer.paragraph().note("ChatKeeper encountered a message it does not know how to handle (content type %s, message id %s).",
            message.content().contentType(), message.id()).paragraph();
      }
      return Result.HANDLED;
    }
  }
