/*
 * Supplies the share tree's content: a local-resources root followed by one root per shared folder
 * from FolderCache, each refreshed for the tree's resource type. For each ConnectionRootNode the
 * tree hides one level and shows the children of the root's first child directly. getParent skips
 * the same level, so child-to-parent lookups match what is shown.
 */
package app.sharing.access;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.sharing.ResourceType;
import t3.h.cache.FolderCache;
import app.resourcetree.ConnectionRootNode;
import app.resourcetree.LocalResourcesNode;
import app.resourcetree.TeamFolderNode;
import app.resourcetree.TreeNode;

public class ShareTreeContentProvider implements ITreeContentProvider {

    private final List nodes = new ArrayList<>();

    private final TreeViewer viewer;
    private LocalResourcesNode rootNode;

    private final ResourceType connectionType;


    public ShareTreeContentProvider(AppWindow mainWindow, TreeViewer viewer, ResourceType connectionType) {
        this.viewer = viewer;
        this.connectionType = connectionType;
        loadNodes();
    }

    /**
     * Rebuilds the roots in order: local resources first, then the shared folders in the cache's
     * order.
     */
    public void loadNodes() {
        nodes.clear();
        nodes.add(rootNode = new LocalResourcesNode());

        // Add a node for each shared folder
        FolderCache.INSTANCE.getSharedFolders().forEach(folder -> {
            Logger.debug("Adding folder {} created at {} in new Folder", folder.getName(), folder.getId().getDate().toString());
            TeamFolderNode folderNode = new TeamFolderNode(folder);
            nodes.add(folderNode);
        });


        // The cast assumes every root is a ConnectionRootNode, and each root is refreshed with
        // this provider's resource type.
        nodes.forEach((Consumer<ConnectionRootNode>) node -> node.refreshType(connectionType));
    }

    public List getNodes() {
        return nodes;
    }

    @Override
    public Object[] getElements(Object object) {
        if (object instanceof List) {
            try {
                return (((List) object).toArray());
            } catch (ClassCastException ignored) {
            }
        }
        return new Object[0];
    }

    @Override
    public Object[] getChildren(Object object) {
        if (object instanceof TreeNode){
            TreeNode node = (TreeNode) object;
            // a root node shows the children of its first child directly
            if (object instanceof ConnectionRootNode) {
                // For example, a root R holding T, which holds a and b, is shown as R with
                // children a and b.
                node = (TreeNode) new ArrayList<>(node.getChildren()).get(0);
            }
            return node.getChildren().toArray();
        }
        return new Object[0];
    }

    @Override
    public Object getParent(Object childObject) {
        if (childObject instanceof TreeNode) {
            TreeNode parent = (TreeNode) childObject;
            // A node whose grandparent is a ConnectionRootNode reports that root as its parent,
            // stepping over the hidden level; in the example above, a returns R, not T.
            if (parent.getParent() != null && parent.getParent().getParent() instanceof ConnectionRootNode) {
                parent = parent.getParent();
            }
            return parent.getParent();
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object object) {
        if (object instanceof TreeNode) {
            // Uses getChildren, so a root's hidden level counts when deciding whether an expand
            // arrow shows.
            return getChildren((TreeNode)object).length != 0;
        }
        return false;
    }
}
