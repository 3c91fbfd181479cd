/*
 * Folder of MongoDB connections under a root: getConnectionResources() collects containers, either
 * local ones from the connection store or shared ones from the team project's cached resources,
 * and createNode() turns each into a child node. The label counts the non-folder entries in the
 * inherited node map.
 */
package app.resourcetree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.sharing.ResourceMetadata;
import app.sharing.ResourceType;
import app.sharing.ShareableResourceContainer;
import t3.h.cache.ResourceCache;
import app.utils.connman.ConnectionManager;
import t3.utils.gui.icons.IconName;

public class MongoFolderNode extends AbstractConnectionFolder {

    public MongoFolderNode(ConnectionRootNode root) {
        super(root);
    }

    @Override
    protected List getConnectionResources() {
        // Raw list; both branches add only ShareableResourceContainer objects.
        List list = new ArrayList();

        // The non-local branch casts root to TeamFolderNode, so a non-local root must be one; ids
        // the cache cannot resolve are dropped and only MONGODB_CONNECTION entries are kept.
        if (isLocal()) {
            ConnectionManager.getInstance().getConnectionStore().loadConnections().forEach(connection -> {
                // Local connections get a container built with null and empty metadata, which
                // createNode later spots by its null id.
                ShareableResourceContainer container = new ShareableResourceContainer(null);
                container.setMetadata(new ResourceMetadata());
                container.setResource(connection);
                list.add(container);
            });
        } else {
            ((TeamFolderNode) root).getProject().getResourceIds().stream()
                    .map(ResourceCache.INSTANCE::getResource)
                    .filter(Objects::nonNull)
                    .filter(container -> container.getType() == ResourceType.MONGODB_CONNECTION)
                    .forEach(list::add);
        }

        return list;
    }

    @Override
    protected ConnectionNode createNode(ShareableResourceContainer container, TreeNode parent) {
        if (container.getId() == null) {
            // local connection, with no id
            return new MongoConnectionNode(container, parent);
        } else {
            // Shared containers are referenced by the hex string of their id rather than by the
            // container itself.
            return new MongoConnectionNode(container.getId().toHexString(), parent);
        }
    }

    @Override
    public String getName() {
        // With three connections and one subfolder in nodeMap, a local folder reads "My
        // connections (3)" and a shared one "Shared connections (3)".
        return (isLocal() ? "My" : "Shared") + " connections" +
                " (" + nodeMap.keySet().stream().filter(container -> !container.getMetadata().isFolder()).count() + ")";
    }

    @Override
    public IconName getImageType() {
        return IconName.FolderConnections;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof MongoFolderNode that) {
            // Two Mongo folders are equal when their roots are equal; hashCode mixes in the class
            // so it differs from other folder kinds on the same root.
            return root.equals(that.root);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(root, getClass());
    }
}
