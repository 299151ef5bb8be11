/*
 * Renders a user message made of several parts into the report. Text parts become paragraphs,
 * uploaded images become quoted notices, and audio transcriptions appear under a voice-input
 * label. The constructor's predicate limits it to user-authored multimodal messages. Audio and
 * real-time audio/video asset pointers are skipped silently, other part types are reported on
 * standard error, and the message still counts as handled.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.martiansoftware.openai.chatgpt.types.MultiModalPart;

public class UserMultiModalHandler extends MultiModalRenderer {

    public UserMultiModalHandler() {
        super(m -> m.author().isUser() && m.content().isMultiModalText());
    }

    @Override
    public Result render(ReportWriter out, Message m, Conversation c, ExportOptions eo) {
        // renderImageNotice runs at most once per message, right after the first image part, even
        // when several images were uploaded.
        boolean shownImageNotice = false;
        for (MultiModalPart part : m.content().multiModalParts()) {
            if (part.isText()) {
                out.write(Text.prepareUserText(part.text())).paragraph();
            } else if (part.isImage()) {
                out.write("> ").write("You uploaded a %s.", describePart(part)).paragraph();
                if (!shownImageNotice) {
                    renderImageNotice(out, c);
                    shownImageNotice = true;
                }
            } else if (part.isAudioTranscription()) {
                // A transcription is written only when its "text" entry is a String; otherwise the
                // part produces no output.
                if (part.get("text") instanceof String text) {
                    out.write("%s ", Labels.VOICE_INPUT).note("(via voice input)").newline().write(Text.prepareUserText(text)).paragraph();
                }
            } else if (!part.isAudioAssetPointer() && !part.isRealTimeUserAudioVideoAssetPointer()) {
                System.err.format("%nIgnoring unknown multipart content type [%s]%n", part.get("content_type"));
            }
        }
        return Result.HANDLED;
    }
}
