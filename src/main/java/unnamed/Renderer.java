package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

import java.util.function.Predicate;

/**
 * Base of the chain. accepts() decides whether render() is tried. A NOT_HANDLED result passes the
 * message on to the next renderer.
 */
public abstract class Renderer {
  /**
   * This controls whether a {@link Renderer} is considered for a given message or not, and should
   * run efficiently, as it will be called many times.
   */
  private final Predicate<Message> filter;

  public static enum Result {
    /** Rendering this message is handled - no further processing necessary */
    HANDLED,
    /**
     * Rendering this message is not handled - continue to pass it to other renderers, which may
     * "handle" or not.
     */
    NOT_HANDLED
  }

  Renderer(Predicate<Message> filter) {
    // May be null only in a subclass that overrides accepts(), since accepts() tests it directly.
    this.filter = filter;
  }

  /** Reset internal state to start processing a new chat. */
  public void reset() {}

  /** @return true iff this renderer can render the specified message, given its filter. */
  public boolean accepts(Message message) {
    return this.filter.test(message);
  }

  /**
   * Renders a message.
   *
   * @param message the message to render
   * @param conversation the conversation this message belongs to
   */
  public abstract Result render(
      ReportWriter writer, Message message, Conversation conversation, ExportOptions options);
}
