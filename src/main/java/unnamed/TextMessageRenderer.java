/*
 * Renders assistant text messages, choosing the output by recipient: image-generation and
 * research-start calls are skipped, memory updates get a tool note, and everything else is written
 * as normalized markdown.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/**
 * A {@link Renderer} for messages with text content
 */
public class TextMessageRenderer extends Renderer {

    /**
     * Create a new instance.
     */
    public TextMessageRenderer() {
        super(m -> m.author().isAssistant() && m.content().isText());
    }

    @Override
    public Result render(ReportWriter writer, Message message, Conversation conversation, ExportOptions options) {

        // The two skipped recipients still fall through to return HANDLED, so they count as
        // handled even though nothing is written.
        if ("dalle.text2im".equals(message.recipient())) {
            Log.debug("not rendering %s", message.id());
        } else if ("research_kickoff_tool.start_research_task".equals(message.recipient())) {
            Log.debug("not rendering %s", message.id());
        } else if ("bio".equals(message.recipient())) {
            Log.debug("rendering bio for %s", message.id());
            // Bio text is escaped, while the default branch below normalizes its content instead
            // of escaping it.
            writer.write("%s ", Labels.tool)
                    .note("Updating my memory...")
                    .newline()
                    .write(Text.escape(message.content().text()));
            return Result.HANDLED;
        } else {
            Log.debug("rendering default markdown for %s", message.id());
            writer.write(Text.normalize(Text.contentOf(message)));
        }
        return Result.HANDLED;
    }

}
