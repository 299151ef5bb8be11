package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * The page that a wizard step's content is laid out on: components are added
 * row by row, one below the other, each as wide as the page.  Related
 * components can be grouped in a {@link ComponentSink}, titled or not, which
 * is added to the page like any component.
 */
public class PageLayout
{
    private static final int SPACER = 12;

    private final Rows rows = new Rows();
    private final JPanel panel = new PagePanel();

    public PageLayout()
    {
        panel.setBackground(Colors.white);
        panel.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        panel.add(rows.panel, BorderLayout.NORTH);
    }

    public PageLayout add(Component c)
    {
        rows.add(c);
        return this;
    }

    public PageLayout add(ComponentSink sink)
    {
        return add(sink.rows.panel);
    }

    public PageLayout addSpacer()
    {
        return add(Box.createVerticalStrut(SPACER));
    }

    /** Ends the current row, leaving a small gap before the next one. */
    public PageLayout newRow()
    {
        return add(Box.createVerticalStrut(SPACER / 3));
    }

    public JPanel getPanel()
    {
        return panel;
    }

    /** A group of rows on the page, with a titled border when it has a title. */
    public static class ComponentSink
    {
        private final Rows rows = new Rows();

        public ComponentSink()
        {
            this(null);
        }

        public ComponentSink(String title)
        {
            rows.panel.setBorder(title == null
                    ? BorderFactory.createEmptyBorder(SPACER, 0, 0, 0)
                    : BorderFactory.createCompoundBorder(
                            BorderFactory.createCompoundBorder(
                                    BorderFactory.createEmptyBorder(SPACER, 0, 0, 0),
                                    BorderFactory.createTitledBorder(title)),
                            BorderFactory.createEmptyBorder(4, 8, 8, 8)));
        }

        public ComponentSink add(Component c)
        {
            rows.add(c);
            return this;
        }

        /** Adds a component with a marker (such as a {@link RequiredLabel}) before it, and an optional trailing component. */
        public ComponentSink add(Component c, Component marker, Component trailing)
        {
            JPanel row = new JPanel(new BorderLayout(4, 0));
            row.setOpaque(false);
            row.add(c, BorderLayout.CENTER);
            if (marker != null) row.add(marker, BorderLayout.WEST);
            if (trailing != null) row.add(trailing, BorderLayout.EAST);
            return add(row);
        }

        public ComponentSink addSpacer()
        {
            return add(Box.createVerticalStrut(SPACER));
        }
    }

    /** A single column of full-width rows. */
    private static class Rows
    {
        final JPanel panel = new JPanel(new GridBagLayout());
        private int row = 0;

        Rows()
        {
            panel.setOpaque(false);
        }

        void add(Component c)
        {
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = row++;
            gc.weightx = 1;
            gc.fill = c instanceof AbstractButton ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL; // buttons keep their width
            gc.anchor = GridBagConstraints.NORTHWEST;
            gc.insets = new Insets(2, 0, 2, 0);
            panel.add(c, gc);
        }
    }

    /** Follows the width of the scroll pane it is shown in, so that its text wraps. */
    private static class PagePanel extends JPanel implements Scrollable
    {
        PagePanel()
        {
            super(new BorderLayout());
        }

        @Override
        public Dimension getPreferredScrollableViewportSize()
        {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            return visibleRect.height;
        }

        @Override
        public boolean getScrollableTracksViewportWidth()
        {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight()
        {
            Container parent = getParent();
            return parent instanceof JViewport && parent.getHeight() > getPreferredSize().height;
        }
    }
}
