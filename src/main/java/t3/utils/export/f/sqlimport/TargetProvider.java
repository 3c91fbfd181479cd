/*
 * Builds the description of the import target from the tab's target node and the unit's target
 * database and collection. These are read again on every call, so the text follows the tab's
 * current selection.
 */
package t3.utils.export.f.sqlimport;

import org.eclipse.jface.viewers.StyledString;

import app.utils.connman.Connection3;
import t3.utils.export.ExportDescribable;

/**
 * Describes the SQL import's target collection to its selector.
 */
class TargetProvider implements ExportDescribable {

    private final SqlImportTab tab;

    TargetProvider(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public StyledString toStyledString() {
        Connection3 target = tab.targetNode;
        String database = tab.unit.getTargetDatabase();
        String collection = tab.unit.getTargetCollection();
        // If any of the three is missing, the placeholder is shown instead of a partial path.
        if (target == null || database == null || collection == null) {
            return new StyledString("No target collection selected");
        }
        // The path reads connection > database > collection. The connection part is its display
        // name, and the other two parts come from Connection3's label helpers rather than the raw
        // names.
        return new StyledString(target.getConfig().getDisplayName()).append(" > ")
                .append(Connection3.databaseLabel(target, database)).append(" > ")
                .append(Connection3.collectionLabel(target, database, collection));
    }

    @Override
    public String getDatabase() {
        return tab.unit.getTargetDatabase();
    }

    @Override
    public String getCollection() {
        return tab.unit.getTargetCollection();
    }
}
