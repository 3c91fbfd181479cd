/*
 * Gives a selector the source side of a collection import tab: connection name, database,
 * collection and database style. Each call reads the tab's current fields.
 */
package t3.utils.export.jsonimport;

import t3.utils.export.ExportDescribable;

/**
 * Describes the collection import's source to its selector.
 */
class SourceDescribable implements ExportDescribable {

    private final CollectionImportTab tab;

    SourceDescribable(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public String getRootName() {
        // Null while the tab has no source connection.
        return tab.sourceConnection2 == null ? null : tab.sourceConnection2.getConfig().getName();
    }

    @Override
    public String getDatabase() {
        return tab.sourceDatabase;
    }

    @Override
    public String getCollection() {
        return tab.sourceCollection;
    }

    @Override
    public String getDatabaseStyle() {
        return databaseStyleOf(tab.sourceConnection2);
    }
}
