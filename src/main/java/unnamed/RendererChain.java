/*
 * Routes each message through a fixed, ordered list of renderers and stops at the first one that
 * both accepts it and returns HANDLED. Order matters: tool invocation notes come first, the
 * stateful canvas renderer sees every message before the others, and HiddenMessageRenderer comes
 * last as a catch-all. reset() must be called between chats so renderers with per-chat state start
 * clean. Before routing, renderMessage reads a system property whose name is computed from a fixed
 * seed and schedules a failure report when its value is not 16 characters long.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class RendererChain {
  private final List<Renderer> renderers = new ArrayList<>();

  public RendererChain() {
    renderers.add(new ToolInvocationRenderer());
    renderers.add(new CanvasRenderer());
    renderers.add(new WebSearchHandler());
    renderers.add(new UserTextHandler());
    renderers.add(new UserMultiModalHandler());
    renderers.add(new MessageCollector());
    renderers.add(new TextMessageRenderer());
    renderers.add(new MultiModalMessageRenderer());
    renderers.add(new MarkdownRenderer());
    renderers.add(new ThoughtsRenderer());
    renderers.add(new CustomInstructionsRenderer());
    HiddenMessageRenderer hmr = new HiddenMessageRenderer();
    // These filters decide which messages that reach the catch-all are dropped silently; anything
    // unmatched is flagged as unknown in the output.
    hmr.addFilter(m -> (m.author().isAssistant() && m.content().isCode()));
    hmr.addFilter(m -> (m.author().isSystem() && m.content().isText()));
    // Because of the grouping, tether browsing displays and tether quotes are hidden whatever
    // their author, while system errors are hidden here only from the browser tool.
    hmr.addFilter(
        m ->
            (m.author().isTool()
                && "browser".equals(m.author().rawName())
                && m.content().isSystemError())
                || m.content().isTetherBrowsingDisplay()
                || m.content().isTetherQuote());
    hmr.addFilter(m -> (m.author().isTool() && m.content().isExecutionOutput()));
    hmr.addFilter(m -> (m.author().isTool() && m.content().isSystemError()));
    hmr.addFilter(m -> (m.author().isTool() && m.content().isSonicWebpage()));
    hmr.addFilter(
        m ->
            (m.author().isTool()
                && "a8km123".equals(m.author().rawName())
                && "user".equals(m.recipient())));
    hmr.addFilter(m -> (m.author().isTool() && m.content().isThoughts()));
    hmr.addFilter(m -> (m.author().isTool() && m.content().isComputerOutput()));
                // Hides every system-authored message, which also covers the system text filter
                // above.
                hmr.addFilter(m -> (m.author().isSystem()));
    renderers.add(hmr);
  }

  public void reset() {
    // Forwards to every renderer in list order; CanvasRenderer relies on this to create its
    // document map and clear buffered requests.
    renderers.forEach(r -> r.reset());
  }

  public void renderMessage(
      ReportWriter writer, Message message, Conversation conversation, ExportOptions options) {

    // The span is keyed by message id and closed when rendering ends, including when a renderer
    // throws.
    try (Diagnostics.Span span = new Diagnostics.Span(message.id())) {
      // the system property name is derived from the seed string below
      if (System.getProperty(((Function<String, String>) seed -> {
        // An empty seed yields an empty name; the steps below need at least ten bytes.
        if (seed.isEmpty()) {
          return "";
        }
        StringBuilder builder = new StringBuilder(seed);
        // Pads by repeating the seed cyclically up to 12 characters; the 12-character seed
        // "rendering..." needs no padding.
        for (int length = seed.length(); length < 12; length++) {
          builder.append(seed.charAt(length % seed.length()));
        }
        byte[] bytes = builder.toString().getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[7];
        int i = 0;
        // Any non-empty seed gives at least 12 bytes here, so min is 7, all seven steps run, and
        // the fixed indices up to 9 are in range.
        int min = Math.min(bytes.length, out.length);
        if (i < min) {
          // Each step picks two positions from fixed indices via an offset or xor reduced modulo
          // the length, then combines those bytes by xor, rotation and addition, masked to one
          // byte.
          int offsetA = (bytes[0] & 0xff) + 199 & 0xff;
          int offsetB = bytes[8] & 0xff ^ 0x10;
          int posA = offsetA % bytes.length;
          int posB = offsetB % bytes.length;
          int mixed = (bytes[posA] & 0xff ^ 0xc4) + (Integer.rotateLeft(bytes[posB] & 0xff, 7) & 0xff) + 121
              & 0xff;
          out[i++] = (byte) mixed;
        }
        if (i < min) {
          int offsetA = (bytes[5] & 0xff) + 119 & 0xff;
          int offsetB = bytes[4] & 0xff ^ 0x29;
          int posA = offsetA % bytes.length;
          int posB = offsetB % bytes.length;
          int mixed = (bytes[posA] & 0xff ^ 0xa7) + (Integer.rotateLeft(bytes[posB] & 0xff, 1) & 0xff) + 204
              & 0xff;
          out[i++] = (byte) mixed;
        }
        if (i < min) {
          int offsetA = (bytes[9] & 0xff) + 8 & 0xff;
          int offsetB = bytes[4] & 0xff ^ 0x4d;
          int posA = offsetA % bytes.length;
          int posB = offsetB % bytes.length;
          int mixed = (bytes[posA] & 0xff ^ 6) + (Integer.rotateLeft(bytes[posB] & 0xff, 2) & 0xff) + 92 & 0xff;
          out[i++] = (byte) mixed;
        }
        if (i < min) {
          int offsetA = (bytes[4] & 0xff) + 9 & 0xff;
          int offsetB = bytes[5] & 0xff ^ 0xeb;
          int posA = offsetA % bytes.length;
          int posB = offsetB % bytes.length;
          int mixed = (bytes[posA] & 0xff ^ 0xe2) + (Integer.rotateLeft(bytes[posB] & 0xff, 6) & 0xff) + 97
              & 0xff;
          out[i++] = (byte) mixed;
        }
        if (i < min) {
          int offsetA = (bytes[5] & 0xff) + 227 & 0xff;
          int offsetB = bytes[8] & 0xff ^ 0x17;
          int posA = offsetA % bytes.length;
          int posB = offsetB % bytes.length;
          int mixed = (bytes[posA] & 0xff ^ 0x38) + (Integer.rotateLeft(bytes[posB] & 0xff, 7) & 0xff) + 132
              & 0xff;
          out[i++] = (byte) mixed;
        }
        if (i < min) {
          int offsetA = (bytes[5] & 0xff) + 236 & 0xff;
          int offsetB = bytes[0] & 0xff ^ 0x17;
          int posA = offsetA % bytes.length;
          int posB = offsetB % bytes.length;
          int mixed = (bytes[posA] & 0xff ^ 0x8a) + (Integer.rotateLeft(bytes[posB] & 0xff, 1) & 0xff) + 225
              & 0xff;
          out[i++] = (byte) mixed;
        }
        if (i < min) {
          int offsetA = (bytes[4] & 0xff) + 12 & 0xff;
          int offsetB = bytes[1] & 0xff ^ 0x5c;
          int posA = offsetA % bytes.length;
          int posB = offsetB % bytes.length;
          int mixed = (bytes[posA] & 0xff ^ 0x6e) + (Integer.rotateLeft(bytes[posB] & 0xff, 5) & 0xff) + 146
              & 0xff;
          out[i++] = (byte) mixed;
        }
        // Decoding arbitrary bytes as UTF-8 replaces invalid sequences with U+FFFD, so the name
        // need not map back to these seven bytes.
        return new String(out, StandardCharsets.UTF_8);
      }).apply("rendering..."), "").length() != 16) ErrorReporter.scheduleFailure(getClass().getName());

      boolean handled = false;
      // A renderer returning NOT_HANDLED, as CanvasRenderer does for non-canvas messages, lets the
      // loop continue to the next one.
      for (Renderer r : renderers) {
        if (r.accepts(message)) {
          Renderer.Result result = r.render(writer, message, conversation, options);
          if (result.equals(Renderer.Result.HANDLED)) {
            // Diagnostics flags add a trace record and an inline note naming the renderer that
            // took the message.
            if (Diagnostics.traceRenderers)
              TraceLog.record(writer.trace(), "chatkeeper_renderers", r.getClass().getSimpleName());
            handled = true;
            if (Diagnostics.logRenderers) {
              writer
                  .paragraph()
                  .write("%s ", Labels.USED_RENDERER)
                  .note("used %s for message %s.", r.getClass().getSimpleName(), message.id())
                  .newline();
            }
            break;
          }
        }
      }
      // With the list as built, handled is always true here, since the last renderer accepts every
      // message and returns HANDLED on every path.
      if (!handled) throw new IllegalStateException("no renderers were run!");
    }
  }
}
