/*
 * Gives a selector the target side of a collection import tab: connection name, database,
 * collection and database style. Each call reads the tab's current fields.
 */
package t3.utils.export.jsonimport;

import t3.utils.export.ExportDescribable;

/**
 * Describes the collection import's target to its selector.
 */
class TargetDescribable implements ExportDescribable {

    private final CollectionImportTab tab;

    TargetDescribable(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public String getRootName() {
        // Null while the tab has no target connection.
        return tab.targetConnection2 == null ? null : tab.targetConnection2.getConfig().getName();
    }

    @Override
    public String getDatabase() {
        return tab.targetDatabase;
    }

    @Override
    public String getCollection() {
        return tab.targetCollection;
    }

    @Override
    public String getDatabaseStyle() {
        return databaseStyleOf(tab.targetConnection2);
    }
}
