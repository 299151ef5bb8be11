/*
 * Shows text as an HTML link that runs an action on click. The action is either a supplied
 * Runnable or, for a link string, a handler that opens the URI through the desktop or copies it to
 * the clipboard. initTarget parses the link and picks a LinkTarget holding the tooltips, clipboard
 * text and dialog wording for web or mailto links. It also adds a right-click menu for copying
 * and, where browsing works, opening. The static desktop field, probed once per class load,
 * decides between opening and copying everywhere below.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class LinkLabel extends JLabel {

    /**
     * Null when the platform lacks desktop support or the BROWSE action, or when probing throws;
     * every branch below tests it for null.
     */
    private static final Desktop desktop;
    static {
        Desktop d = null;
        try {
            d = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
                    ? Desktop.getDesktop()
                    : null;
        } catch (Exception _) {
        }
        desktop = d;
    }

    /**
     * Wording and data for one link kind; each subclass fills every field in its constructor.
     */
    private class LinkTarget {
        String browseTooltip = null;
        String copyTooltip;
        String copyText;
        URI uri;
        String fallbackTitle;
        String fallbackMessage;
        String copiedTitle;
        String copiedMessage;
    }

    private class UriLinkTarget extends LinkTarget {

        UriLinkTarget(URI link) {
            this.browseTooltip = "<html>Visit <b>%s</b> in your browser...</html>".formatted(link);
            this.copyTooltip = "Copy link to clipboard";
            this.copyText = link.toString();
            this.uri = link;

            this.fallbackTitle = "Link Copied Instead";
            this.fallbackMessage = """
                    <html>I was unable to open your browser, so I copied <b>%s</b> to your clipboard instead.<br><br>
                    Paste it into your browser to visit.</html>
                    """.formatted(link);

            this.copiedTitle = "Link Copied";
            this.copiedMessage = """
                    <html>Link copied to clipboard: <b>%s</b><br><br>Paste it into your browser to visit.</html>""".formatted(link);
        }
    }

    private class MailLinkTarget extends LinkTarget {

        MailLinkTarget(URI link, String mail) {
            this.browseTooltip = "<html>Send an email to <b>%s</b>...</html>".formatted(mail);
            this.copyTooltip = "Copy email address to clipboard";
            this.copyText = mail;
            this.uri = link;

            this.fallbackTitle = "Email Address Copied Instead";
            this.fallbackMessage = """
                    <html>I was unable to open your email program, so I copied <b>%s</b> to your clipboard instead.<br><br>
                    Paste it into your email program to continue.</html>
                    """.formatted(mail);

            this.copiedTitle = "Email Address Copied";
            this.copiedMessage = """
                    <html>EmailAddress copied to clipboard: <b>%s</b><br><br>Paste it into your browser to visit.</html>""".formatted(mail);
        }
    }

    private LinkTarget target;
    private final JPopupMenu contextMenu = new JPopupMenu();
    private String style = null;

    /**
     * Package-private so LinkButton can run the same action; stays null when a link string fails
     * to parse.
     */
    Runnable action = null;

    LinkLabel(String text, Runnable action) {
        this(text, action, null);
    }

    LinkLabel(String text, Runnable action, String style) {
        this.style = style;
        setAction(text, action);
    }

    private String styleAttribute() {
        // A null style adds nothing, and "color:red" gives " style='color:red'" inside the anchor
        // tag.
        return style == null? "" : " style='%s'".formatted(style);
    }

    final void setAction(String text, Runnable action) {
        this.action = action;
        // The href is only there so the anchor renders as a link; the click itself is handled by
        // the listener below, not by the HTML.
        setText("<html><a href='x'%s>%s</a></html>".formatted(styleAttribute(), text));
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        // The listener captures this call's action parameter, not the field.
        addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                action.run();
            }
        });
    }

    /**
     * True only once a link string has parsed into a URI; Runnable-based labels and unparseable
     * links report false.
     */
    boolean isExternal() {
        return target != null;
    }

    LinkLabel(String text, String link, String style) {
        this.style = style;
        initTarget(text, link);
    }

    LinkLabel(String text, String link) {
        initTarget(text, link);
    }

    void initTarget(String text, String link) {

        try {
            URI uri = new URI(link);

            if ("mailto".equalsIgnoreCase(uri.getScheme())) {
                // Drops everything from the first '?', so "mailto:x?subject=y" yields "x".
                String mail = uri.getSchemeSpecificPart().replaceAll("\\?.*", "");
                this.target = new MailLinkTarget(uri, mail);
            } else {
                this.target = new UriLinkTarget(uri);
            }

            // Without desktop support a click copies the link and tells the user; otherwise it
            // opens the URI.
            setAction(text, () -> {
                if (desktop == null) {
                    copyLink(true);
                } else {
                    openLink();
                }
            });
        } catch (URISyntaxException ex) {
            // On a malformed link the label shows the parser's message and gets no action, tooltip
            // or menu.
            setText(ex.getMessage());
            ex.printStackTrace();
            return;
        }

        if (desktop == null) {
            this.setToolTipText(target.copyTooltip);
        } else {
            this.setToolTipText(target.browseTooltip);
        }

        // The copy entry is always added, and it copies silently because its menu caption already
        // says what it does.
        contextMenu.add(new AbstractAction(target.copyTooltip) {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyLink(false);
            }
        });

        if (desktop != null) {
            contextMenu.add(new AbstractAction(target.browseTooltip) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    openLink();
                }
            });
        }

        addMouseListener(new java.awt.event.MouseAdapter() {
            private void handlePopup(java.awt.event.MouseEvent e) {
                // Popup triggers come on press on some platforms and on release on others, so both
                // events are checked.
                if (e.isPopupTrigger()) {
                    contextMenu.show(LinkLabel.this, e.getX(), e.getY());
                }
            }

            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                handlePopup(e);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) {
                handlePopup(e);
            }
        });
    }

    private void openLink() {
        try {
            Log.debug("Visiting link [%s]", target.uri);
            // mailto URIs go through browse as well; an IOException falls back to copying the text
            // and warning the user.
            desktop.browse(target.uri);
        } catch (IOException ex) {
            notifyCopied(target.fallbackTitle, target.fallbackMessage, JOptionPane.WARNING_MESSAGE, true);

        }
    }

    private void copyLink(boolean inform) {
        // inform is false when called from the context menu, so that copy shows no dialog.
        notifyCopied(target.copiedTitle, target.copiedMessage, JOptionPane.INFORMATION_MESSAGE, inform);
    }

    private void notifyCopied(String title, String msg, int messageType, boolean inform) {
        try {
            // Copies copyText, the bare address for mail links and the full URI otherwise, before
            // any dialog; failures are only printed.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new StringSelection(target.copyText),
                    null
            );
            if (inform) {
                JOptionPane.showMessageDialog(this,
                        msg,
                        title,
                        messageType);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
