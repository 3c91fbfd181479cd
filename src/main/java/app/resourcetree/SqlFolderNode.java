/*
 * Folder of SQL connections under a root, built the same way as the Mongo folder: local
 * connections come from the connection store held by ProductLicense, shared ones from the team
 * project's cached resources of type SQL_CONNECTION. createNode() picks the node constructor by
 * whether the container has an id.
 */
package app.resourcetree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.sharing.ResourceMetadata;
import app.sharing.ResourceType;
import app.sharing.ShareableResourceContainer;
import t3.h.cache.ResourceCache;
import app.utils.connman.ProductLicense;
import t3.utils.gui.icons.IconName;

public class SqlFolderNode extends AbstractConnectionFolder {

    public SqlFolderNode(ConnectionRootNode root) {
        super(root);
    }

    @Override
    protected List<ShareableResourceContainer> getConnectionResources() {
        List list = new ArrayList();

        // The shared branch casts root to TeamFolderNode, so a non-local root must be one; ids the
        // cache cannot resolve are skipped.
        if (isLocal()) {
            ProductLicense.getInstance().getConnectionStore().loadConnections().forEach(connection -> {
                // Local containers are created without an id, which sends them down the container
                // constructor in createNode.
                ShareableResourceContainer container = new ShareableResourceContainer(null);
                container.setMetadata(new ResourceMetadata());
                container.setResource(connection);
                list.add(container);
            });
        } else {
            ((TeamFolderNode) root).getProject().getResourceIds().stream()
                    .map(ResourceCache.INSTANCE::getResource)
                    .filter(Objects::nonNull)
                    .filter(container -> container.getType() == ResourceType.SQL_CONNECTION)
                    .forEach(list::add);
        }

        return list;
    }

    @Override
    protected ConnectionNode createNode(ShareableResourceContainer container, TreeNode parent) {
        if (container.getId() == null) {
            return new SqlConnectionNode(container, parent);
        } else {
            return new SqlConnectionNode(container.getId().toHexString(), parent);
        }
    }

    @Override
    public String getName() {
        // Only non-folder entries are counted, so two connections plus a folder give "My SQL
        // connections (2)" locally.
        return (isLocal() ? "My" : "Shared") + " SQL connections" +
                " (" + nodeMap.keySet().stream().filter(container -> !container.getMetadata().isFolder()).count() + ")";
    }

    @Override
    public IconName getImageType() {
        return IconName.FolderSqlConnections;
    }
}
