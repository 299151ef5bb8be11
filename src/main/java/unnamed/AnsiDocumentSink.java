/*
 * Renders parsed ANSI output into a Swing StyledDocument: text arrives as UTF-8 bytes or raw
 * strings, while SGR colour and weight codes only update the fields that describe the current
 * style. Each append copies that style into an attribute set before queuing the insert, so a
 * colour change made after a write does not recolour text still waiting on the dispatcher.
 * Removals for cursor-back go through the same dispatcher, so they stay in order with the inserts.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The {@link AnsiSink} behind the console: appends text to a document in the
 * current ANSI colours and weight.  Every change to the document is handed to
 * the dispatcher, which runs it on the event thread.
 */
public final class AnsiDocumentSink implements AnsiSink {
    private final StyledDocument doc;
    private final Consumer<Runnable> dispatcher;
    private final AnsiPalette palette;
    private final Font font;

    // current SGR state; a null colour is the palette's default
    private Color foreground;
    private Color background;
    private boolean bold;
    private boolean faint;

    public AnsiDocumentSink(StyledDocument doc, Consumer<Runnable> dispatcher, AnsiPalette palette, Font font) {
        this.doc = doc;
        this.dispatcher = dispatcher;
        this.palette = palette;
        this.font = font;
    }

    @Override
    public void writeBytes(byte[] bytes, int offset, int length) {
        append(new String(bytes, offset, length, StandardCharsets.UTF_8));
    }

    @Override
    public void writeRaw(String seq) {
        append(seq);
    }

    @Override
    public void applyColor(int sgrCode) {
        // Code 0 clears only the colours here; bold and faint are reset separately by
        // applyAttribute.
        if (sgrCode == 0) {
            foreground = null;
            background = null;
        } else if (sgrCode == 39) {
            foreground = null;
        } else if (sgrCode == 49) {
            background = null;
        } else if ((sgrCode >= 40 && sgrCode <= 47) || (sgrCode >= 100 && sgrCode <= 107)) {
            background = palette.colorFor(sgrCode);
        } else {
            foreground = palette.colorFor(sgrCode);
        }
    }

    @Override
    public void applyAttribute(int sgrCode) {
        switch (sgrCode) {
            case 1 -> bold = true;
            case 2 -> faint = true;
            default -> { // 0 and 22: normal weight
                bold = false;
                faint = false;
            }
        }
    }

    @Override
    public void moveCursorBack(int n) {
        dispatcher.accept(() -> {
            // The count is clamped to the document length when the task runs, so backing up 5 over
            // a 3-character document removes those 3.
            int count = Math.min(n, doc.getLength());
            try {
                doc.remove(doc.getLength() - count, count);
            } catch (BadLocationException e) {
                // nothing to take back
            }
        });
    }

    private void append(String text) {
        if (text.isEmpty()) return;
        AttributeSet attributes = currentAttributes();
        dispatcher.accept(() -> {
            try {
                doc.insertString(doc.getLength(), text, attributes);
            } catch (BadLocationException e) {
                // the end of the document is always a valid location
            }
        });
    }

    private AttributeSet currentAttributes() {
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setFontFamily(a, font.getFamily());
        StyleConstants.setFontSize(a, font.getSize());
        StyleConstants.setBold(a, bold);
        Color fg = foreground == null ? palette.defaultForeground() : foreground;
        // Faint is shown as the foreground darkened by Color.darker; the background attribute
        // stays unset when no code chose one, so the document's own background shows through.
        StyleConstants.setForeground(a, faint ? fg.darker() : fg);
        if (background != null) StyleConstants.setBackground(a, background);
        return a;
    }
}
