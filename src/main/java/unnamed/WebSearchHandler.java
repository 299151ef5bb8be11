/*
 * Handles three kinds of web-tool messages: assistant calls addressed to the "web" recipient,
 * hidden tool results from "web", and assistant citations whose real author is "tool:web". The
 * constructor accepts a message when any of the three predicates match. render re-checks them in a
 * fixed order to choose the output: a searching notice, the citations via Text.writeCitations, or
 * nothing for hidden results.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

public class WebSearchHandler extends Renderer {
    WebSearchHandler() {
        super(m -> isWebSearchCall(m) || isHiddenWebToolResult(m) || isWebCitation(m));
    }

    private static boolean isWebSearchCall(Message m) {
        return m.author().isAssistant() && "web".equals(m.recipient());
    }

    private static boolean isHiddenWebToolResult(Message m) {
        // Null metadata counts as not hidden.
        return m.author().isTool() && "web".equals(m.author().rawName()) && (null != m.metadata() && m.metadata().isVisuallyHiddenFromConversation());
    }

    private static boolean isWebCitation(Message m) {
        return m.author().isAssistant() && "tool:web".equals(m.author().realAuthor()) && null != m.metadata() && null != m.metadata().contentReferences();
    }

    @Override
    public Result render(ReportWriter out, Message m, Conversation c, ExportOptions eo) {
        if (isWebSearchCall(m)) {
            out.write("%s ", Labels.WEB_SEARCH).write("Searching the web...").paragraph();
            return Result.HANDLED;
        } else if (isWebCitation(m)) {
            return renderCitation(out, m);
        } else if (isHiddenWebToolResult(m)) {
            return Result.HANDLED;
        }
        // Reached when none of the three checks holds; the message is still reported as HANDLED.
        System.out.println("not rendering");
        return Result.HANDLED;
    }

    private Result renderCitation(ReportWriter out, Message m) {
        Text.writeCitations(out, m);
        return Result.HANDLED;
    }


}
