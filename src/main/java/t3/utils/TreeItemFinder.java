package t3.utils;

import java.util.Objects;

import org.eclipse.swt.widgets.TreeItem;

/**
 * Finds the tree item that shows a given element, searching the created items depth first.
 */
public final class TreeItemFinder {

    private TreeItemFinder() {
    }

    /** Null when no created item holds the element as its data. */
    public static TreeItem find(TreeItem[] items, Object element) {
        for (TreeItem item : items) {
            if (Objects.equals(item.getData(), element)) {
                return item;
            }
            TreeItem found = find(item.getItems(), element);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
