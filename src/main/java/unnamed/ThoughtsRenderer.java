/*
 * Renders assistant reasoning messages, dispatching on content type. "thoughts" become a labelled,
 * quoted block with one heading per thought, and "reasoning_recap" becomes a short parenthesised
 * note. Both paths return HANDLED.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.martiansoftware.openai.chatgpt.types.Thought;

public class ThoughtsRenderer extends Renderer {

  ThoughtsRenderer() {
    super(
        m -> (m.author().isAssistant() && 
              (m.content().contentType().equals("thoughts") || m.content().contentType().equals("reasoning_recap"))));
  }

  private Result renderThoughts(
                         ReportWriter writer,
                         Message message,
                         Conversation conversation,
                         ExportOptions options) {
    Thought[] thoughts = message.content().thoughts();
    // An empty thought list writes nothing but still returns HANDLED, so no later renderer prints
    // the message.
    if (thoughts.length > 0) {
      writer.newline();
      writer.write("%s ", Labels.REASONING).note("Reasoning...").newline();
      ReportBlock b = new ReportBlock();
      // Thoughts are built into a separate block first so the whole sequence is quoted as one
      // unit, with a paragraph break only between consecutive thoughts.
      for (int i = 0; i < thoughts.length; ++i) {
        Thought t = thoughts[i];
        if (i>0) b.paragraph();
        b.heading(t.summary()).newline().write(t.content());
      }
      writer.quote(qb->qb.write(b.build()));
    }
    return Result.HANDLED;
  }

  private Result renderRecap(ReportWriter writer, Message message, Conversation conversation, ExportOptions options) {
    writer.note("(%s)".formatted(message.content().content()));
    return Result.HANDLED;
  }

  @Override
  public Result render(
      ReportWriter writer, Message message, Conversation conversation, ExportOptions options) {
    return switch(message.content().contentType()) {
      case "thoughts" -> renderThoughts(writer, message, conversation, options);
      case "reasoning_recap" -> renderRecap(writer, message, conversation, options);
      default -> Result.NOT_HANDLED;
    };
  }
}
