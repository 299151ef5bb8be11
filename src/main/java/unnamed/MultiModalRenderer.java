package unnamed;

import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.martiansoftware.openai.chatgpt.types.MultiModalPart;

import java.text.DecimalFormat;
import java.util.function.Predicate;

/**
 * A {@link Renderer} that knows how to describe multi-modal content.
 */
abstract class MultiModalRenderer extends Renderer {

    /**
     * Groups thousands; for example, 1234567 becomes "1,234,567", with the separator taken from
     * the default locale.
     */
    protected static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,###");

    MultiModalRenderer(Predicate<Message> predicate) {
        super(predicate);
    }

    /**
     * Describes the supplied multi-modal content part.
     *
     * @param p multi-modal content part
     * @return a description of {@code p}
     */
    protected String describePart(MultiModalPart p) {
        // DecimalFormat.format needs a Number, so a missing or non-numeric value throws
        // IllegalArgumentException. For example, 204800, 1024 and 768 give "204,800 byte,
        // 1,024x768 pixel image".
        return String.format("%s byte, %sx%s pixel image",
            DECIMAL_FORMAT.format(p.get("size_bytes")),
            DECIMAL_FORMAT.format(p.get("width")),
            DECIMAL_FORMAT.format(p.get("height")));
    }

    /**
     * Renders a notice to the user that ChatKeeper cannot currently display uploaded images.
     *
     * @param writer       report writer
     * @param conversation conversation a message appears in
     */
    protected void renderImageNotice(ReportWriter writer, Conversation conversation) {
        // The notice is a quoted block that links to the conversation's own URL.
        writer.newline()
                .write("> ")
                .block(b -> b.write("ChatKeeper cannot display uploaded images yet, but will in a future release.  In the meantime, you can ")
                        .link("view them in the original chat", conversation.url())
                        .write("."))
                .paragraph();
    }
}
