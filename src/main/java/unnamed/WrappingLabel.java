package unnamed;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.text.View;

/// A word-wrapping subclass of [JLabel]
/// HTML content is rendered with line wraps
public class WrappingLabel extends JLabel {

    private static final Desktop desktop;
    private static final boolean browseSupported;

    private String text = "";
    private URI link = null;
    private boolean wrapWords = false;
    private int lastWrapWidth = -1;

    private boolean updating = false; // guard against recursion

    static {
        Desktop d = null;
        try {
            // Browse support is checked once. Any exception here leaves desktop null and
            // browseSupported false.
            d = (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                    ? Desktop.getDesktop()
                    : null;
        } catch (final Exception ignored) { }
        desktop = d;
        browseSupported = desktop != null && desktop.isSupported(Desktop.Action.BROWSE);
    }

    /// Initializes a new line-wrapping label
    /// @param text the label text (may be HTML)
    public WrappingLabel(final String text) {
        super();
        this.setText(text);
    }

    @Override
    public void setText(final String s) {
        // Resets the cached width and preferred size so the next setBounds measures the height
        // again.
        this.lastWrapWidth = -1;
        this.setPreferredSize(null);
        this.text = s;

        // if not HTML, enable word wrapping
        if (!s.toLowerCase().trim().startsWith("<html>")) {
            this.setWrapWords(true);
        }

        // apply wrapping and link as needed
        final String newText;
        if (link != null) {
            final String inner = wrapWords ? addWordBreaks(s) : s;
            newText = "<html><a href='%s'>%s</a></html>".formatted(link, inner);
        } else {
            newText = wrapWords ? addWordBreaks(s) : s;
        }
        super.setText(newText);
    }

    /// Sprinkle `<w>` wrap opportunities everywhere, but not inside tags.
    static String addWordBreaks(String plain) {
        StringBuilder sb = new StringBuilder();
        AtomicBoolean inTag = new AtomicBoolean(false);

        sb.append("<html>");
        plain.chars().forEach(ch -> {
            if (ch == '<') inTag.set(true);
            sb.append((char) ch);
            if (!inTag.get()) sb.append("<w>");
            if (ch == '>') inTag.set(false);
        });
        sb.append("</html>");

        return sb.toString();
    }

    /// Enables or disables word wrapping
    /// @param wrap `true` to enable wrapping
    /// @return this
    public WrappingLabel setWrapWords(final boolean wrap) {
        this.wrapWords = wrap;
        return this;
    }

    /// Returns the raw label text (if it's HTML, for example, then the HTML is included)
    /// @return the raw label text
    public String getRawText() {
        return text;
    }

    private void updateCursor() {
        if (link != null) {
            setCursor(new Cursor(isEnabled() ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        }
    }

    @Override
    public void setEnabled(final boolean enable) {
        super.setEnabled(enable);
        updateCursor();
    }

    @Override
    public void setBounds(final int x, final int y, final int width, final int height) {
        // Each layout pass passes the new width on, so the preferred height follows the width.
        super.setBounds(x, y, width, height);
        updatePreferredHeight(width);
    }

    /// Updates the preferred height based on the current width (for HTML text).
    private void updatePreferredHeight(final int width) {
        // revalidate() can trigger setBounds again, and this flag stops that from re-entering.
        if (updating) return; // avoid re-entrancy

        // Only act on HTML
        String rawText = getText();
        if (rawText == null || !rawText.regionMatches(true, 0, "<html", 0, 5)) return;

        final var insets = getInsets();
        final int availableWidth = width - insets.left - insets.right;
        if (availableWidth <= 0) return;
        // Skips the work when the width is unchanged. setText resets the cache.
        if (availableWidth == lastWrapWidth) return; // already computed

        final var view = (View) getClientProperty("html");
        if (view == null) return;

        updating = true;
        try {
            // measure with the HTML view for correct wrapping
            view.setSize(availableWidth, 0);
            final var h = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
            // For example, a width of 300 with 2 px insets on every side measures at 296. A span
            // of 40.3 then gives a height of 41 + 4 = 45.
            setPreferredSize(new Dimension(width, h + insets.top + insets.bottom));
            revalidate();
            lastWrapWidth = availableWidth;
        } finally {
            updating = false;
        }
    }

    public WrappingLabel withEnabled(final boolean enabled) {
        this.setEnabled(enabled);
        return this;
    }
}
