/*
 * Visits a component tree depth-first, calling the action on each parent before recursing into its
 * children.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.util.function.Consumer;

class ComponentWalker
{
    static void forEachComponent(Component root, Consumer<Component> action)
    {
        action.accept(root);
        if (root instanceof Container c)
        {
            for (Component child : c.getComponents()) forEachComponent(child, action);
        }
    }
}
