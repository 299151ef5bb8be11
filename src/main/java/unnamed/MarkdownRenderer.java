/*
 * Renders tool output addressed to the assistant or to all. The filter admits only tool messages
 * with text, stderr, multimodal text or code content. render silently consumes several known
 * kinds: stderr, multimodal, blank, JSON, memory confirmations, some named tools, web search
 * context and resource listings. It prints one named author's text as a quoted reasoning section
 * and puts everything else in a plain code fence, returning HANDLED on every path.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

public class MarkdownRenderer extends Renderer {

  MarkdownRenderer() {
    super(
        m ->
            (m.author().isTool()
                && (m.content().isText()
                    || m.content().isStderr()
                    || m.content().isMultiModalText()
                    || m.content().isCode())
                && ("assistant".equalsIgnoreCase(m.recipient())
                    || "all".equalsIgnoreCase(m.recipient()))));
  }

  @Override
  public Result render(
      ReportWriter writer, Message message, Conversation conversation, ExportOptions options) {
    if (message.content().isStderr()) {
      Log.debug("not rendering");
      return Result.HANDLED;
    }
    if (message.content().isMultiModalText()) {
      Log.debug("not rendering");
      return Result.HANDLED;
    }

    if (message.text().isBlank()) {
      Log.debug("not rendering");
      return Result.HANDLED;
    }

    ResponseText response = new ResponseText(message.text());

    // Structured JSON results are consumed here without output, leaving only prose tool output to
    // be printed.
    if (response.isJson()) {
      Log.debug("not rendering");
      return Result.HANDLED;
    }
    if ("bio".equals(message.author().rawName())
        && "Model set context updated.".equals(message.text())) {
      Log.debug("not rendering");
      return Result.HANDLED;
    }
    if ("dalle.text2im".equals(message.author().rawName())
        || "t2uay3k.sj1i4kz".equals(message.author().rawName())) {
      Log.debug("not rendering");
      return Result.HANDLED;
    }
    if ("tool:web.search".equals(message.author().realAuthor())
        && message.text().startsWith("Context for search results:")) {
      Log.debug("not rendering");
      return Result.HANDLED;
    }

    if (message.author().isTool() && "api_tool.list_resources".equals(message.author().rawName())) {
      Log.debug("not rendering");
      return Result.HANDLED;
    }

    if ("a8km123".equals(message.author().rawName())) {
      writer.write("%s ", Labels.REASONING).note("Reasoning...").newline();
      writer.write(Text.quote(message.content().text())).newline();
      Log.debug("Rendering reasoning");
      return Result.HANDLED;
    }

    Log.debug("Rendering markdown by default");
    // The fence has no language tag, so the tool text is shown verbatim rather than interpreted as
    // markdown.
    writer.write("```").newline().write(message.content().text()).newline().write("```").newline();

    return Result.HANDLED;
  }
}
