/*
 * Top node of a connection tree: refresh() rebuilds four folder children for Mongo connections,
 * SQL connections, tasks and bookmarks, then refreshes each one, while refreshType() rebuilds just
 * one of them. Each folder is given this root so it can reach it later. The children list is the
 * state a tree viewer reads through getChildren(), and subclasses decide isEditable().
 */
package app.resourcetree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.sharing.ResourceType;

public abstract class ConnectionRootNode implements TreeNode {

    private final String name;

    /**
     * Synchronized wrapper, and both refresh methods hold its lock while rebuilding, so a reader
     * that iterates it must also synchronize on it or it may see a half-built list.
     */
    private final List<TreeNode> children = Collections.synchronizedList(new ArrayList<>());

    /**
     * Set on each refresh; null until the first refresh that builds the matching folder.
     */
    private MongoFolderNode mongoFolder;
    private SqlFolderNode sqlFolder;
    private TaskFolderNode taskFolder;
    private BookmarkFolderNode bookmarkFolder;

   public ConnectionRootNode(String name){
        this.name = name;
    }

    @Override
    public void refresh() {
        synchronized (children) {
            children.clear();
            children.add(mongoFolder = new MongoFolderNode(this));
            children.add(sqlFolder = new SqlFolderNode(this));
            children.add(taskFolder = new TaskFolderNode(this));
            children.add(bookmarkFolder = new BookmarkFolderNode(this));
            // Refresh runs only after all four folders are added, in list order Mongo, SQL, task,
            // bookmark.
            children.forEach(TreeNode::refresh);
        }
    }

    /**
     * Clears every child and adds back only the folder for the given type, so after
     * refreshType(TASK) the list holds just the task folder. Folder fields for the other types
     * keep their earlier objects, and a type with no case leaves the list empty.
     */
    public void refreshType(ResourceType type) {
        synchronized (children) {
            children.clear();
            switch (type) {
                case MONGODB_CONNECTION:
                    children.add(mongoFolder = new MongoFolderNode(this));
                    break;
                case SQL_CONNECTION:
                    children.add(sqlFolder = new SqlFolderNode(this));
                    break;
                case BOOKMARK:
                    children.add(bookmarkFolder = new BookmarkFolderNode(this));
                    break;
                case TASK:
                    children.add(taskFolder = new TaskFolderNode(this));
                    break;
            }
            children.forEach(TreeNode::refresh);
        }
    }

    public MongoFolderNode getMongoFolder() {
        return mongoFolder;
    }

    public SqlFolderNode getSqlFolder() {
        return sqlFolder;
    }

    public TaskFolderNode getTaskFolder() {
        return taskFolder;
    }

    public BookmarkFolderNode getBookmarkFolder() {
        return bookmarkFolder;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public TreeNode getParent() {
        // Null marks this node as a tree root.
        return null;
    }

    @Override
    public Collection<TreeNode> getChildren() {
        return getChildList();
    }

    /**
     * Returns the live synchronized list, not a copy, so changes made by a later refresh show
     * through it.
     */
    public List<TreeNode> getChildList() {
        return children;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConnectionRootNode that = (ConnectionRootNode) o;
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    public abstract boolean isEditable();
}
