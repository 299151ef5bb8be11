/*
 * Recognises user messages whose content type is user_editable_context and prints only a labelled
 * placeholder note, never the instructions themselves, then claims the message as handled.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

public class CustomInstructionsRenderer extends Renderer {
    public CustomInstructionsRenderer() {
      super(
          m ->
              m.author().isUser()
                  && m.content() != null
                  && "user_editable_context".equals(m.content().contentType()));
    }

    @Override
    public Result render(
        ReportWriter writer, Message message, Conversation conversation, ExportOptions options) {
      writer.write("%s ", Labels.CUSTOM_INSTRUCTIONS).note("Including custom instructions...").newline();
      return Result.HANDLED;
    }
  }
