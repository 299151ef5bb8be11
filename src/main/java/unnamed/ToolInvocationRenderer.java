/*
 * Takes any message whose metadata carries a tool-invoking message and prints that text as an
 * indented, labelled line ending in "...". As the first renderer in RendererChain, it claims such
 * messages before the canvas or text renderers see them.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

public class ToolInvocationRenderer extends Renderer {

  public ToolInvocationRenderer() {
    super(m -> m.metadata().toolInvokingMessage() != null);
  }

  @Override
  public Result render(
      ReportWriter writer, Message message, Conversation conversation, ExportOptions options) {
    Log.debug("Rendering tool invocation %s", message.id());
    writer
        .paragraph()
        .indented(
            b ->
                b.write("%s ", Labels.TOOL_INVOKING)
                    .write(message.metadata().toolInvokingMessage())
                    .write("..."))
        .paragraph();
    return Result.HANDLED;
  }
}
