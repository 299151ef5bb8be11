/*
 * Renders the parts of an assistant message with multi-modal text content. Text parts are escaped
 * and written, voice-output transcripts are written under an assistant label, audio pointers are
 * skipped, and unknown part types are reported on stderr.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.martiansoftware.openai.chatgpt.types.MultiModalPart;

/**
 * A renderer for multi-modal messages.
 */
public class MultiModalMessageRenderer extends MultiModalRenderer {

    /**
     * Create a new instance.
     */
    public MultiModalMessageRenderer() {
        // Only assistant messages whose content is multi-modal text are routed here.
        super(m -> m.author().isAssistant() && m.content().isMultiModalText());
    }

    @Override
    public Result render(ReportWriter writer, Message message, Conversation conversation, ExportOptions options) {
        // Stays NOT_HANDLED unless a text or transcription part is seen, so a message of only
        // audio pointers or unknown parts reports not handled.
        Result result  = Result.NOT_HANDLED;
        for(MultiModalPart part : message.content().multiModalParts()) {
            // A paragraph break is written before every part, including parts that are skipped.
            writer.paragraph();
            if (part.isText()) {
                writer.write(Text.escape(part.text()));
                result = Result.HANDLED;
            } else if (part.isAudioTranscription()) {
                // A transcription whose text isn't a String writes nothing but still counts as
                // handled.
                if (part.get("text") instanceof String text) {
                    writer.write("%s ", Labels.assistant)
                            .note("(via voice output)")
                            .newline();
                    writer.write(text).newline();
                }
                result = Result.HANDLED;
            } else if (part.isAudioAssetPointer() || part.isRealTimeUserAudioVideoAssetPointer()) {
                // audio asset pointers are skipped silently
            } else {
                System.err.format("%nIgnoring unknown multipart content type [%s]%n", part.get("content_type"));
            }
        }
        return result;

    }

}
