package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.chatkeeper.lib.ExportState;
import com.martiansoftware.chatkeeper.lib.ImageLocationStrategy;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.martiansoftware.openai.chatgpt.types.MultiModalPart;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Finds the images that messages point to: it reports their keys, and, as a
 * {@link Renderer}, exports the images of a message (e.g. generated images)
 * next to the conversation and links them.
 */
public class MessageCollector extends Renderer implements MessageVisitor {

    private static ConversationExport source;
    private static ExportState state;

    public MessageCollector() {
        super(m -> !imagePointers(m).isEmpty());
    }

    /**
     * Sets the export that images are taken from, and the state that hears of them.
     *
     * @param source the export, or null to export no images
     * @param state the state of the running export
     */
    public static void setExport(ConversationExport source, ExportState state) {
        MessageCollector.source = source;
        MessageCollector.state = state;
    }

    @Override
    public void visit(Message message, Consumer<MessageKey> keys) {
        imagePointers(message).forEach(p -> MessageKey.parse(p).ifPresent(keys));
    }

    @Override
    public Result render(ReportWriter writer, Message message, Conversation conversation, ExportOptions options) {
        if (source == null
                || options.getImageLocationStrategy().getStrategyName() == ImageLocationStrategy.StrategyName.NONE) {
            return Result.NOT_HANDLED;
        }
        Path dir = writer.getPath().toAbsolutePath().getParent();
        for (String pointer : imagePointers(message)) {
            ExportResult r;
            try {
                r = source.exportFile(pointer, writer.getPath(),
                        options, MessageKey.parse(pointer).map(MessageKey::toString).orElse("image"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            writer.paragraph();
            switch (r.status()) {
                case NOT_FOUND_IN_EXPORT -> writer.note("An image (%s) is missing from your export.", pointer);
                case EXPORTED -> state.addExportedImage(r.path());
                case FOUND_IN_VAULT -> state.addFoundImage(r.path());
            }
            if (r.path() != null) {
                String link = dir.relativize(r.path().toAbsolutePath()).toString();
                writer.write("![image](%s)", UrlEscaper.escape(link));
            }
            writer.paragraph();
        }
        return Result.HANDLED;
    }

    private static List<String> imagePointers(Message m) {
        List<String> pointers = new ArrayList<>();
        if (m.content() != null && m.content().isMultiModalText() && m.content().hasParts()) {
            for (MultiModalPart part : m.content().multiModalParts()) {
                if (part.isImage() && part.get("asset_pointer") instanceof String pointer) {
                    pointers.add(pointer);
                }
            }
        }
        return pointers;
    }
}
