/*
 * Renders plain-text messages written by the user. The predicate passed to Renderer selects them,
 * and render writes the text, after Text.prepareUserText, as one paragraph.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

public class UserTextHandler extends Renderer {
    UserTextHandler() {
        super(m -> m.author().isUser() && m.content().isText());
    }

    @Override
    public Result render(ReportWriter out, Message m, Conversation c, ExportOptions eo) {
        out.write(Text.prepareUserText(m.content().text())).paragraph();
        return Result.HANDLED;
    }
}
