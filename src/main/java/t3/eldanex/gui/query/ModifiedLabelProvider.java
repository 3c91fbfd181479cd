/*
 * Gives a tree row its modified-time text by formatting the row's settings timestamp through the
 * owning panel.
 */
package t3.eldanex.gui.query;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.resourcetree.ResourceNode;

/**
 * "Last modified" column: the timestamp of the node's query or folder.
 */
class ModifiedLabelProvider extends ColumnLabelProvider {

    final QueryTreePanel2 owner;

    ModifiedLabelProvider(QueryTreePanel2 owner) {
        this.owner = owner;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof ResourceNode node && node.getSettings() != null) {
            return owner.formatInstant(node.getSettings().getTimestamp());
        }
        // Root nodes, other elements and nodes without settings show an empty cell.
        return "";
    }
}
