/*
 * A FlowLayout whose size calculations wrap components into rows at the container's current width,
 * so the reported height grows to fit every row. Components are still placed by FlowLayout; only
 * the preferred and minimum sizes are computed here.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

public class WrapLayout extends FlowLayout {
    public WrapLayout() { super(); }
    public WrapLayout(int align, int hgap, int vgap) { super(align, hgap, vgap); }

    @Override public Dimension minimumLayoutSize(Container target) {
        Dimension dim = computeLayoutSize(target, false);
        dim.width -= getHgap() + 1;
        return dim;
    }
    @Override public Dimension preferredLayoutSize(Container target) {
        return computeLayoutSize(target, true);
    }
    @Override public void addLayoutComponent(String name, Component comp) {} // not used

    private Dimension computeLayoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            int targetWidth = target.getWidth();
            // A container that has not been sized yet has width 0; treating it as unbounded puts
            // everything on one row.
            if (targetWidth <= 0) targetWidth = Integer.MAX_VALUE;
            int hgap = getHgap(), vgap = getVgap();
            Insets insets = target.getInsets();
            int maxWidth = targetWidth - (insets.left + insets.right + hgap*2);

            int x = 0, y = insets.top, rowHeight = 0;
            Dimension dim = new Dimension(0,0);

            for (Component c : target.getComponents()) {
                if (!c.isVisible()) continue;
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                // x already includes each trailing gap. With maxWidth 100, hgap 5 and widths 40,
                // 40, 40, x goes 45, then 90, and 90+40 > 100 wraps the third component. A
                // component that begins a row is never wrapped, even when it is wider than
                // maxWidth.
                if (x != 0 && x + d.width > maxWidth) {
                    // wrap!
                    x = d.width + hgap;
                    y += rowHeight + vgap;
                    rowHeight = d.height;
                } else {
                    x += d.width + hgap;
                    rowHeight = Math.max(rowHeight, d.height);
                }
                // Update the dimension as we go
                dim.width = Math.max(dim.width, x);
                dim.height = y + rowHeight;
            }
            // Adds the horizontal insets and one more gap to the widest row.
            dim.width += insets.left + insets.right + hgap;
            dim.height += insets.bottom;
            return dim;
        }
    }
}
