/*
 * Tree node wrapping a saved task item; it keeps no child state and asks the task repository for a
 * folder's children on every getChildren() call.
 */
package app.resourcetree;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import app.schedule.SavedItem;
import app.schedule.TaskRepository;
import t3.utils.gui.icons.IconName;

public class SavedItemNode implements TreeNode {

    private final SavedItem item;
    private final TreeNode parent;

    public SavedItemNode(SavedItem item, TreeNode parent) {
        this.item = item;
        this.parent = parent;
    }

    public SavedItem getRecord() {
        return item;
    }

    /**
     * Nothing to reload, since children are fetched on demand.
     */
    @Override
    public void refresh() {
    }

    @Override
    public String getName() {
        return item.getName();
    }

    @Override
    public IconName getImageType() {
        return item.getImageType();
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public Collection getChildren() {
        // A non-folder item returns an empty list; a folder's children are wrapped in new nodes
        // whose parent is this node and returned as an unmodifiable list.
        if (item.isFolder()) {
            return TaskRepository.getInstance().findChildren(item.getId())
                    .stream().map(child -> new SavedItemNode(child, this)).toList();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof SavedItemNode that) {
            // Equality by item and parent lets the fresh nodes built on each getChildren() call
            // match the earlier ones for the same item.
            return Objects.equals(item, that.item) && parent.equals(that.parent);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(item, parent);
    }
}
