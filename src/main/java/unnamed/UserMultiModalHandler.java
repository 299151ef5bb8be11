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
        final var sb = new StringBuilder();
        boolean userRendersUploadsForMe = false;
        for (MultiModalPart part : m.content().multiModalParts()) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            if (part.isText()) {
                out.write(Text.prepareUserText(part.text())).end();
            } else if (part.isImage()) {
                out.write("> ").format("You uploaded a %s.", describePart(part)).end();
                if (!userRendersUploadsForMe) {
                    renderImageNotice(out, c);
                    userRendersUploadsForMe = true;
                }
            } else if (part.isAudioTranscription()) {
                final var text = part.get("text");
                if (text instanceof String && text != null) {
                    out.write("%s ", Labels.VOICE_INPUT).format("(via voice input)").italic().write((String) text).end();
                }
            } else if (!part.isAudioAssetPointer() && !part.isRealTimeUserAudioVideoAssetPointer()) {
                System.err.format("%nIgnoring unknown multipart content type [%s]%n", part.get("content_type"));
            }
        }
        return Result.HANDLED;
    }
}
