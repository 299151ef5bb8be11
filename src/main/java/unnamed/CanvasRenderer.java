/*
 * Turns ChatGPT canvas ("canmore") traffic into rendered documents. It pairs each assistant
 * message carrying create or update JSON with the tool message that confirms it. The buffer
 * handlers parse the JSON into pendingCreate or pendingUpdate and move state out of IDLE. The
 * finish handlers consume that buffer, record a CanvasVersion in documents, return to IDLE and
 * print the version through emitCanvas. Updates are regex replacements applied to the version they
 * name, so documents must persist across the messages of one chat until reset() replaces it, and
 * any out-of-order message goes through warnUnexpected, which drops back to IDLE.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.openai.chatgpt.types.CanvasJson;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CanvasRenderer extends Renderer {

  private static final Moshi moshi = new Moshi.Builder().build();
  /**
   * Lenient parsing tolerates loosely formed JSON in export responses; anything the adapter still
   * cannot read surfaces as an IOException in the buffer handlers.
   */
  private static final JsonAdapter<CanvasJson> canvasAdapter =
      moshi.adapter(CanvasJson.class).lenient();

  private static final Set<String> seenIds = new HashSet<>();

  private static enum BufferState {
    IDLE,
    BUFFERED_CREATE,
    BUFFERED_UPDATE
  }

  /**
   * One snapshot of a document's text; version is the number from the confirming tool message's
   * canvas metadata, and type and title are stored per version so emitCanvas needs nothing else.
   */
  private class CanvasVersion {
    long version;
    String type;
    String title;
    String content;

    CanvasVersion(long v) {
      this.version = v;
    }

    CanvasVersion setType(String type) {
      this.type = type;
      return this;
    }

    CanvasVersion setTitle(String title) {
      this.title = title;
      return this;
    }

    CanvasVersion setContent(String content) {
      this.content = content;
      return this;
    }
  }

  /**
   * Versions are keyed by number, and latestVersion is whichever version was added last, not
   * necessarily the highest number.
   */
  private class CanvasDocument {
    String id;
    String type;
    String title;
    Map<Long, CanvasVersion> versions = new HashMap<>();
    CanvasVersion latestVersion = null;

    CanvasDocument(String id) {
      this.id = id;
    }

    CanvasDocument setType(String type) {
      this.type = type;
      return this;
    }

    CanvasDocument setTitle(String title) {
      this.title = title;
      return this;
    }

    CanvasDocument addVersion(CanvasVersion v) {
      versions.put(v.version, v);
      latestVersion = v;
      return this;
    }

    /**
     * Falls back to the last added version when the requested number is absent, so an update
     * naming an unknown fromVersion still applies to the newest text; it returns null only while
     * no version has been added.
     */
    CanvasVersion getVersion(long version) {
      CanvasVersion v = versions.get(version);
      return v == null ? latestVersion : v;
    }
  }

  /**
   * IDLE between pairs; BUFFERED_CREATE or BUFFERED_UPDATE from a parsed assistant request until
   * its tool confirmation arrives.
   */
  BufferState state = BufferState.IDLE;
  private CanvasJson pendingCreate;
  private CanvasJson pendingUpdate;
  /**
   * Null until reset() runs, so reset() must be called before any finish handler stores or looks
   * up a document.
   */
  private Map<String, CanvasDocument> documents = null;
  /**
   * Set after an invalid response is reported, so that one warning is swallowed; e.g. truncated
   * create JSON leaves state IDLE, the following create confirmation fails the BUFFERED_CREATE
   * check, and warnUnexpected clears the flag without printing.
   */
  boolean suppressWarning = false;

  CanvasRenderer() {
    super(null);
  }

  @Override
  public void reset() {
    state = BufferState.IDLE;
    pendingCreate = null;
    pendingUpdate = null;
    documents = new HashMap<String, CanvasDocument>();
    suppressWarning = false;
  }

  @Override
  public boolean accepts(Message message) {
    return true;
  }

  private void trace(Message message, String desc) {}

  /** Render a message. */
  @Override
  public Result render(
      ReportWriter writer, Message message, Conversation conversation, ExportOptions options) {
    Message.Metadata md = message.metadata();
    // Canvas metadata is expected on the confirming tool messages, and both finish branches
    // require it to be present.
    Message.CanvasMeta cmeta = (md == null ? null : md.canvasMeta());
    trace(message, "render");

    ResponseText response = new ResponseText(message.text());

    // messages indicating the start or update of a canmore document
    if (message.author().isAssistant()
        && message.metadata() != null
        && "canmore.create_textdoc".equals(message.recipient())) return bufferCanvasCreate(writer, message, response);
    if (message.author().isAssistant()
        && message.metadata() != null
        && "canmore.update_textdoc".equals(message.recipient())) return bufferCanvasUpdate(writer, message, response);

    // closing messages from a "tool" indicating completion of a canmore create/update
    if (message.author().isTool()
        && "canmore.create_textdoc".equals(message.author().rawName())
        && cmeta != null) return finishCanvasCreate(writer, message, cmeta);
    if (message.author().isTool()
        && "canmore.update_textdoc".equals(message.author().rawName())
        && cmeta != null) return finishCanvasUpdate(writer, message, cmeta);

    return Result.NOT_HANDLED;
  }

  /**
   * Prints the raw response in a BUG callout and returns HANDLED without touching state, so
   * nothing is buffered for the confirmation that follows.
   */
  private Result reportInvalidResponse(ReportWriter writer, Message message, ResponseText response) {
    writer.callout(ReportBlock.Level.BUG, null, b -> b
      .write("It looks like your ChatGPT export contains an invalid response here.  This appears to be a bug in ChatGPT's export process that we have communicated to OpenAI.  In most cases this is due to a JSON message that is truncated so there's no good way to interpret it.  The raw response from your export is below.\n"))
      .codeBlock("json", response.raw())
      .note("Message ID: %s", message.id())
      .paragraph()
      .write("This might result in errors later in this chat that depend upon the results of this message.")
      .newline();
    suppressWarning = true;
    return Result.HANDLED;
  }
  
  private Result bufferCanvasCreate(
      ReportWriter writer, Message message, ResponseText response) {
    trace(message, "bufferCanvasCreate");
    // messages indicating the creation of a new canvas doc
    if (state != BufferState.IDLE) {
      // A request arriving while another is still buffered is reported instead of replacing it;
      // warnUnexpected then resets state to IDLE, so the earlier request's confirmation is
      // rejected too.
      return warnUnexpected(writer, message, "bufferCanvasCreate");
    } else {
      // Each new request starts without suppression, so a stale flag cannot hide a warning for
      // this pair.
      suppressWarning = false;

      if (!response.isJson()) return reportInvalidResponse(writer, message, response);

      try {
        CanvasJson mdata = canvasAdapter.fromJson(response.getJson());
        if (mdata != null) {
          pendingCreate = mdata;
          state = BufferState.BUFFERED_CREATE;
        } else {
          // A JSON null parses to null; returning NOT_HANDLED lets later renderers take the
          // message and leaves state IDLE.
          return Result.NOT_HANDLED;
        }
      } catch (IOException ioe) {
        // A parse failure prints the exception but still returns HANDLED with state IDLE, so the
        // matching confirmation will produce a warning.
        reportException(writer, ioe);
      }

      return Result.HANDLED;
    }
  }

  private Result bufferCanvasUpdate(
      ReportWriter writer, Message message, ResponseText response) {
    trace(message, "bufferCanvasUpdate");
    // messages indicating an update to an existing canvas doc
    if (state != BufferState.IDLE) {
      return warnUnexpected(writer, message, "bufferCanvasUpdate");
    } else {
      suppressWarning = false;

      if (!response.isJson()) return reportInvalidResponse(writer, message, response);

      try {
        CanvasJson mdata = canvasAdapter.fromJson(response.getJson());
        if (mdata != null) {
          pendingUpdate = mdata;
          state = BufferState.BUFFERED_UPDATE;
        } else {
          // As in the create path, a null parse leaves state IDLE and hands the message to later
          // renderers.
          return Result.NOT_HANDLED;
        }
      } catch (IOException ioe) {
        reportException(writer, ioe);
      }

      return Result.HANDLED;
    }
  }

  private Result finishCanvasCreate(ReportWriter writer, Message message, Message.CanvasMeta meta) {
    trace(message, "finishCanvasCreate");
    // messages completing a canvas doc creation
    if (state != BufferState.BUFFERED_CREATE) {
      return warnUnexpected(writer, message, "finishCanvasCreate");
    } else if (pendingCreate == null) {
      return warnUnexpected(writer, message, "finishCanvasCreate: createBuf==null");
    } else {
      // Id, title and type come from the tool message's metadata, while the text comes from the
      // buffered request JSON.
      CanvasDocument d = new CanvasDocument(meta.textdocId()).setTitle(meta.title()).setType(meta.textdocType());
      CanvasVersion v = new CanvasVersion(meta.version()).setTitle(meta.title()).setType(meta.textdocType()).setContent(pendingCreate.content());
      // Putting the same id again replaces the earlier document, dropping its versions.
      documents.put(d.id, d);
      d.addVersion(v);
      // and then clear it out and go back to waiting
      pendingCreate = null;
      state = BufferState.IDLE;
      return emitCanvas(writer, v);
    }
  }

  private Result finishCanvasUpdate(ReportWriter writer, Message message, Message.CanvasMeta meta) {
    trace(message, "finishCanvasUpdate");
    // messages finishing a canvas doc update
    if (state != BufferState.BUFFERED_UPDATE) {
      return warnUnexpected(writer, message, "finishCanvasUpdate");
    } else if (pendingUpdate == null) {
      return warnUnexpected(writer, message, "ChatGPT wants me to apply updates to document %s, but didn't provide any updates to apply.", meta.textdocId());
    } else {
      // do the canvas document update operations here
      CanvasDocument d = documents.get(meta.textdocId());
      String err = "but I don't have that.  This can happen if there were errors error earlier in this chat that prevented me from creating it.";
      if (d == null) return warnUnexpected(writer, message, "ChatGPT wants me to update document %s, " + err, meta.textdocId());
      // Because getVersion falls back to the latest version, this check trips only for a document
      // with no versions at all.
      CanvasVersion v = d.getVersion(meta.fromVersion());
      if (v == null) return warnUnexpected(writer, message, "ChatGPT wants me to update version %d of document %s, " + err, meta.fromVersion(), meta.textdocId());

      String newContent = v.content;
      // Each action replaces only the first match of its pattern, in list order, on the output of
      // the previous action. DOTALL lets '.' span newlines, and quoteReplacement makes '$' and '\'
      // literal; e.g. content "a\nb" with pattern "a.b" and replacement "$1" becomes "$1".
      for (CanvasJson.UpdateAction ua : pendingUpdate.updates()) {
        String replacement = Matcher.quoteReplacement(ua.replacement());
        try {
          Pattern p = Pattern.compile(ua.pattern(), Pattern.DOTALL);
          newContent = p.matcher(newContent).replaceFirst(replacement);
        } catch (PatternSyntaxException use) {
          // One bad pattern abandons the whole update: no version is added, and warnUnexpected
          // resets state, leaving pendingUpdate to be overwritten by the next request.
          return warnUnexpected(writer, message, "Your canvas document contains an update with an invalid regular expression: '%s'", ua.pattern());
        }
      }
      // The new version keeps the base version's title but takes its number and type from the
      // confirmation metadata.
      CanvasVersion newv = new CanvasVersion(meta.version()).setType(meta.textdocType()).setTitle(v.title).setContent(newContent);
      d.addVersion(newv);

      // and then clear it out, go back to waiting and emit the document listing
      pendingUpdate = null;
      state = BufferState.IDLE;
      return emitCanvas(writer, newv);
    }
  }

  /**
   * The fence language is the type with a leading "code/" removed, e.g. "code/python" gives
   * "python"; a null type or null content prints as an empty string.
   */
  private Result emitCanvas(ReportWriter writer, CanvasVersion v) {
    String lang = v.type;
    writer.heading("Canvas:").write("  %s (v%d)%n", v.title, v.version);
    writer.codeBlock(lang == null ? "" : lang.replaceFirst("^code/", ""), v.content == null ? "" : v.content);
    return Result.HANDLED;
  }

  /**
   * Returns HANDLED on every path and resets state to IDLE, so the message is consumed and the
   * next request can buffer afresh; when suppressWarning is set, it is cleared and nothing is
   * printed.
   */
  private Result warnUnexpected(
      ReportWriter writer, Message message, String details, Object... detailArgs) {
    state = BufferState.IDLE;
    if (suppressWarning) {
      suppressWarning = false;
    } else {
      writer.callout(
          ReportBlock.Level.WARNING, null,
          b -> {
            b.write(
                    "Something unexpected happened while processing a message in your ChatGPT export.  Please ")
                .link(
                    "report this issue", "https://support.example/#how-do-i-report-an-issue")
                .write(" and I will work with you to address this.")
                .newline();

            // details is a format string expanded with detailArgs, so callers pass %s and %d
            // placeholders with their values.
            if (details != null) {
              b.paragraph().indented(sb -> sb.write("Details:  ").write(details, detailArgs)).newline();
            }
            writer.note("Message ID: %s", message.id()).newline();
          });
    }

    return Result.HANDLED;
  }

  /**
   * Writes the exception message as a heading, followed by the full stack trace in an unlabeled
   * code block.
   */
  private void reportException(ReportWriter writer, Exception e) {
    writer.errorLine().heading(e.getMessage()).newline();
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    pw.close();
    writer.codeBlock("", sw.toString());
  }
}
