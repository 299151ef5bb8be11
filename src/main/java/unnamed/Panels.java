/*
 * Static factories for common Swing building blocks: HTML-wrapped labels, rich-text panels, and a
 * white wrapping row whose visibility follows that of its children.
 */
package unnamed;

import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class Panels
{
    
    static JLabel createHtmlLabel(String html)
    {
        return new WrappingLabel("<html>%s</html>".formatted(html));
    }

    static WrappedTextPanel newRichText()
    {
        return new WrappedTextPanel();
    }

    static WrappedTextPanel richText(String s)
    {
        return newRichText().addPlain(s);
    }


    static JPanel groupPanel(JComponent... comps)
    {
        JPanel panel = new JPanel(new WrapLayout(FlowLayout.LEFT, 8, 0));
        // The -8 left and right insets offset the 8-pixel horizontal gap given to the layout, so
        // the group's contents sit flush with the surrounding edges.
        panel.setBorder(BorderFactory.createEmptyBorder(0, -8, 0, -8));
        panel.setBackground(Colors.white);
        // the group is only visible while at least one of its components is
        Runnable update = () ->
        {
            boolean any = false;
            for (JComponent c : comps) if (c.isVisible()) { any = true; break; }
            panel.setVisible(any);
        };
        ComponentAdapter listener = new ComponentAdapter()
        {
            @Override public void componentShown(ComponentEvent e) { update.run(); }
            @Override public void componentHidden(ComponentEvent e) { update.run(); }
        };
        // One shared listener serves every child, so any show or hide event re-evaluates the group
        // as a whole.
        for (JComponent c : comps)
        {
            c.addComponentListener(listener);
            panel.add(c);
        }
        // Listeners fire only on later changes, so the initial state is set here; with no
        // components passed, the panel starts hidden.
        update.run();
        return panel;
    }


}
