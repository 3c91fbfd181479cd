/*
 * Turns a selected collection tree item into an ExportQueryTarget for its connection, database and
 * collection.
 */
package t3.utils.export.query;

import t3.utils.opentree.NamedItem;

/**
 * Builds query sources from connection tree items.
 */
public final class QueryTargets {

    private QueryTargets() {
    }

    public static ExportQueryTarget fromCollection(Object node) {
        // The node must be a NamedItem, or the cast throws.
        NamedItem item = (NamedItem) node;
        return new ExportQueryTarget(item.getConnection().getId(), item.getDatabaseName(), item.getName());
    }
}
