/*
 * Folder of saved tasks under a root: refresh() loads the top-level items from the task repository
 * and keeps one SavedItemNode per item, and getName() counts these while getChildren() returns
 * them. A non-local root always shows an empty folder.
 */
package app.resourcetree;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.schedule.SavedItem;
import app.schedule.TaskRepository;
import t3.utils.gui.icons.IconName;

public class TaskFolderNode implements TreeNode {

    protected final ConnectionRootNode root;
    /**
     * Insertion-ordered, so children appear in the order the repository returned them.
     */
    protected final Map<SavedItem, SavedItemNode> tasks = new LinkedHashMap<>();

    public TaskFolderNode(ConnectionRootNode root) {
        this.root = root;
    }

    private List<SavedItem> loadTasks() {
        if (isLocal()) {
            // A null parent id asks the repository for the top-level items.
            return TaskRepository.getInstance().findChildren(null);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void refresh() {
        tasks.clear();
        // This local shadows the field, which is why the next line writes through this.tasks.
        List<SavedItem> tasks = loadTasks();
        tasks.forEach(item -> this.tasks.put(item, new SavedItemNode(item, this)));
    }

    @Override
    public String getName() {
        // Counts every top-level item, folders included, e.g. "My tasks (4)".
        return (isLocal() ? "My" : "Shared") + " tasks (" + tasks.size() + ")";
    }

    @Override
    public IconName getImageType() {
        return IconName.FolderTasks;
    }

    @Override
    public TreeNode getParent() {
        return root;
    }

    @Override
    public Collection getChildren() {
        // Live view of the map's values, so it changes whenever refresh runs.
        return tasks.values();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof TaskFolderNode that) {
            return root.equals(that.root);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(root, getClass());
    }
}
