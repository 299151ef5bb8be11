/*
 * Shows program output in a read-only, word-wrapped styled text pane and exposes two UTF-8
 * PrintStreams, out() and err(), that write into it. Each stream passes its bytes through its own
 * AnsiFilterOutputStream into one shared AnsiDocumentSink. The filters wrap a null stream, so text
 * reaches the screen only through the sink. The sink hands its document work to dispatcher(),
 * which runs it on the event dispatch thread through runOnEdt. The constructor prints a centred
 * header; the first dispatched update removes the header text and restores left alignment, and
 * each update then scrolls to the end and calls onUpdate.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public final class ConsolePanel extends JPanel {
    private final JTextPane textPane;
    private final JScrollPane scrollPane;
    private final PrintStream out, err;
    /**
     * Document offset just past the header's icon line; everything from here to the end is removed
     * when the first output arrives.
     */
    private volatile int headerEnd = 0;
    private volatile boolean hasOutput = false;
    /**
     * Stays true from the end of construction until runOnEdt handles its first update.
     */
    private volatile boolean inHeader = false;

    private boolean autoScroll = true;
    private static final Font FONT;
    private Runnable onUpdate;

    static {
        Font font = loadFont("/fonts/JetBrainsMono-Medium.ttf", 14);
        // fall back to the platform monospaced font if the bundled one can't be loaded
        FONT = font == null ? new Font("Monospaced", Font.PLAIN, 14) : font;
    }

    public ConsolePanel() {
        this("");
    }
    
    public ConsolePanel(String header) {
        super(new BorderLayout());
        // Model & view: JTextPane
        textPane = new JTextPane() {
            @Override
            public boolean getScrollableTracksViewportWidth() {
                return true; // prevents horizontal scrolling
            }
        };
        textPane.setEditable(false);
        textPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        textPane.setFont(FONT);
        textPane.setOpaque(true);

        // Dark theme defaults
        AnsiPalette theme = AnsiPalette.DARK;
        textPane.setBackground(theme.defaultBackground());

        // Caret behavior
        ((DefaultCaret) textPane.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        scrollPane = new JScrollPane(
        textPane,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        );
        add(scrollPane, BorderLayout.CENTER);

        // Build streams
        final StyledDocument doc = textPane.getStyledDocument();
        AnsiDocumentSink docSink = new AnsiDocumentSink(
            doc,
            dispatcher(),
            theme,
            textPane.getFont()      // << pass JTextPane font
        );
        // Separate filters give out and err independent parser state, so an escape split in one
        // stream is not mixed with bytes from the other, while both draw into the same document
        // through docSink. Autoflush makes println push text to the sink at once.
        out = new PrintStream(new AnsiFilterOutputStream(OutputStream.nullOutputStream(), docSink),
                              true, StandardCharsets.UTF_8);
        err = new PrintStream(new AnsiFilterOutputStream(OutputStream.nullOutputStream(), docSink),
                              true, StandardCharsets.UTF_8);

        this.printHeader(header);
        // Set only after printHeader has written the header, so the first runOnEdt call, not
        // construction, clears it.
        inHeader = true;
    }

    private void append(String s) {
        var doc = this.getDocument();
        try {
            // With null attributes the inserted run carries no character styling of its own.
            doc.insertString(
                doc.getLength(),
                s,
                null                         // reset AttributeSet
            );
        } catch (BadLocationException e) {
        }
    }

    private void printHeader(String header) {
        SimpleAttributeSet s = new SimpleAttributeSet();
        StyleConstants.setAlignment(s, StyleConstants.ALIGN_CENTER);
        StyleConstants.setForeground(s, AnsiPalette.DARK.colorFor(92));
        // With replace false, centre alignment and the palette colour for SGR code 92 are merged
        // into the current paragraph's attributes without discarding the others.
        this.textPane.setParagraphAttributes(s, false);   // !!! replace == false
        this.textPane.insertIcon(Icons.progressIcon(7));
        this.append("\n");
        // headerEnd is taken after the icon and its newline, so the icon line survives the later
        // removal and only the header text is cleared.
        this.headerEnd = this.getDocument().getLength();
        if(header != null) {
            // The no-argument constructor passes "", which still adds three line breaks; a null
            // header adds nothing.
            this.append("\n\n%s\n".formatted(header));    
        }
    }

    public void setOnUpdate(Runnable onUpdate) { this.onUpdate = onUpdate; }

    private Consumer<Runnable> dispatcher() {
        return (Runnable r) -> {
            // Work already on the event thread runs at once; other threads queue it with
            // invokeLater, so every document change happens on the event thread.
            if (SwingUtilities.isEventDispatchThread()) {
                runOnEdt(r);
            } else {
                SwingUtilities.invokeLater(() -> runOnEdt(r));
            }
        };
    }

    private void runOnEdt(Runnable r) {
        assert SwingUtilities.isEventDispatchThread();
        if(this.inHeader) {
            StyledDocument d = this.getDocument();
            try {
                // Removes from headerEnd to the current end, which at the first update is the
                // header text.
                d.remove(headerEnd, d.getLength() - headerEnd);    
            } catch (Exception e) {
            }
            SimpleAttributeSet s = new SimpleAttributeSet();
            StyleConstants.setAlignment(s, StyleConstants.ALIGN_LEFT);
            // Left alignment is merged into the paragraph at the caret, undoing the centring set
            // in printHeader.
            this.textPane.setParagraphAttributes(s, false); 
            this.inHeader = false;
        }
        r.run();
        if (autoScroll) 
            scrollToEnd();
        this.hasOutput = true;
        // onUpdate runs after every dispatched update, on the event thread.
        if(this.onUpdate != null)
            this.onUpdate.run();
    }

    // Public streams
    public PrintStream out() { return out; }
    public PrintStream err() { return err; }

    public StyledDocument getDocument() {
        return textPane.getStyledDocument();
    }

    private void scrollToEnd() {
        StyledDocument doc = getDocument();
        // Moving the caret to the end makes the text pane scroll so the newest text is visible.
        textPane.setCaretPosition(doc.getLength());
    }

    private static Font loadFont(String path, float size) {
        try (InputStream is = ConsolePanel.class.getResourceAsStream(path)) {
            if (is == null) {
                // Thrown inside the try, so the catch below turns a missing resource into a null
                // result like any other failure.
                throw new IllegalStateException("Font resource not found: " + path);
            }

            Font base = Font.createFont(Font.TRUETYPE_FONT, is);
            return base.deriveFont(Font.PLAIN, size);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
