/*
 * Makes a JButton act like a LinkLabel built from the same arguments, copying its HTML text,
 * tooltip and hand cursor and running its action when pressed, while the label itself is never
 * shown.
 */
package unnamed;

import javax.swing.JButton;

public final class LinkButton extends JButton {

    public LinkButton(String text, Runnable action) {
        var ll = new LinkLabel(text, action);
        this.setText(ll.getText());
        this.setToolTipText(ll.getToolTipText());
        this.setCursor(ll.getCursor());
        this.addActionListener(_ -> ll.action.run());
    }

    public LinkButton(String text, String link) {
        var ll = new LinkLabel(text, link);
        this.setText(ll.getText());
        this.setToolTipText(ll.getToolTipText());
        this.setCursor(ll.getCursor());
        this.addActionListener(_ -> ll.action.run());
    }
}
