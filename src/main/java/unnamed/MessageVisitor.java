package unnamed;

import com.martiansoftware.openai.chatgpt.types.Message;

import java.util.function.Consumer;

/**
 * Visits a message, reporting the keys of the files it points to.
 */
public interface MessageVisitor {
    void visit(Message message, Consumer<MessageKey> keys);
}
