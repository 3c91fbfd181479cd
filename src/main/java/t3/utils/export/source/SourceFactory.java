/*
 * Maps connection tree nodes to export sources: a connection node to a whole-server source, a
 * database node to a database source, view nodes to a CollectionSource, and collection nodes to an
 * ExportQueryTarget. Nodes without a connection, placeholders, system collections and any other
 * node kind give null. The is* helpers let callers classify nodes by their type.
 */
package t3.utils.export.source;

import java.util.UUID;

import app.utils.connman.Connection3;
import t3.utils.export.query.ExportQueryTarget;
import t3.utils.export.sources.CollectionSource;
import t3.utils.export.sources.DatabaseSource;
import t3.utils.export.sources.ServerSource;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.FunctionItem;
import t3.utils.opentree.IndexGroupNode;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.RoleItem;
import t3.utils.opentree.UserItem;
import t3.utils.opentree.ViewNode;
import t3.utils.opentree.ViewSource;

/**
 * Turns connection tree nodes into export sources: servers, databases, collections and views.
 */
public final class SourceFactory {

    private SourceFactory() {
    }

    /** The source for the node, or null for nodes that cannot be exported. */
    public static TreeNodeSource createSource(DataSourceNode node) {
        Connection3 connection = node.getConnection();
        // These checks come before the type tests, so a system collection never becomes a source.
        if (connection == null || isPlaceholder(node) || isSystemCollection(node)) {
            return null;
        }
        UUID id = connection.getId();
        if (node instanceof ConnectionNode) {
            return new ServerSource(id);
        }
        if (node instanceof DatabaseNode) {
            return new DatabaseSource(id, node.getName());
        }
        // Views are tested before CollectionNode, so a view node that is also a CollectionNode
        // still maps to a CollectionSource.
        if (node instanceof ViewNode || node instanceof ViewSource) {
            return new CollectionSource(id, node.getDatabaseName(), node.getName());
        }
        if (node instanceof CollectionNode) {
            return new ExportQueryTarget(id, node.getDatabaseName(), node.getName());
        }
        return null;
    }

    public static boolean isIndex(DataSourceNode node) {
        return node instanceof IndexNode || node instanceof IndexGroupNode;
    }

    public static boolean isPlaceholder(DataSourceNode node) {
        return node.isPlaceholder();
    }

    public static boolean isFunction(DataSourceNode node) {
        return node instanceof FunctionItem;
    }

    public static boolean isUser(DataSourceNode node) {
        return node instanceof UserItem;
    }

    public static boolean isRole(DataSourceNode node) {
        return node instanceof RoleItem;
    }

    public static boolean isSystemCollection(DataSourceNode node) {
        // Only collection nodes can count as system collections; the name rule itself is left to
        // Connection3.
        return node instanceof CollectionNode && Connection3.isSystemCollection(node.getDatabaseName(), node.getName());
    }
}
