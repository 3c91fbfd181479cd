/*
 * Contract for a tree node with a name, icon, parent and children; a node without a parent is
 * root.
 */
package t3.utils.query.tabs;

import java.util.Collection;

import t3.utils.gui.icons.IconName;

public interface TreeNodeItem {

    void dispose();
    String getName();
    IconName getDisplayTarget();
    TreeNodeItem getParent();
    Collection getChildren();

    default boolean isRoot() {
        return getParent() == null;
    }
}
