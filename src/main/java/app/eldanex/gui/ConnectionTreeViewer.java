/*
 * Tree viewer for the connection panel that treats two selections as equal when they hold the same
 * set of tree paths, whatever their order.
 */
package app.eldanex.gui;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Tree;

class ConnectionTreeViewer extends CheckableTreeViewer {
    final ConnectionTreePanel panel;

    ConnectionTreeViewer(ConnectionTreePanel panel, Tree tree) {
        super(tree);
        this.panel = panel;
    }

    @Override
    protected boolean isSameSelection(List selection, Item[] items) {
        int count = selection.size();

        if (count != items.length) {
            return false;
        }

        // Sized to count * 2 + 1, so 3 selected items give a capacity of 7.
        Set set = new HashSet(count * 2 + 1);

        for (Object o : selection) {
            Item item = (Item) o;
            TreePath path = getTreePathFromItem(item);
            set.add(path);
        }

        for (int i = 0; i < items.length; ++i) {
            if (items[i].getData() == null) {
                return false;
            }

            TreePath path = getTreePathFromItem(items[i]);

            if (!set.contains(path)) {
                return false;
            }
        }

        return true;
    }


}
