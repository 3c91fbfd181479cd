/*
 * Shows one index of a collection in a statistics tab. The query lists the collection's indexes
 * and keeps the one whose name matches. It then runs a $indexStats aggregation and keeps the
 * matching usage entry. Both go into one document under definition and usage, which the tab shows
 * as a tree. create builds the content, sets its database and collection names and puts it in the
 * given tab item.
 */
package t3.eldanex.gui.stats;

import java.util.List;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.utils.ao.tabs.DTabItem;

/**
 * The properties of an index: its definition and, where the server reports them, its usage
 * statistics ($indexStats).
 */
public class IndexPropertiesTab extends StatsTab {

    private IndexPropertiesTab(Composite parent, Connection3 connection, String indexName) {
        super(parent, connection, tab -> {
            Document properties = new Document();
            for (Document index : connection.getDatabase(tab.getDatabaseName()).getCollection(tab.getCollectionName()).listIndexes()) {
                // With no matching name the definition key is absent from the result.
                if (indexName.equals(index.getString("name"))) {
                    properties.append("definition", index);
                }
            }
            // A failing $indexStats is turned into text under usage instead of failing the whole
            // query, so the definition still shows.
            try {
                connection.getDatabase(tab.getDatabaseName()).getCollection(tab.getCollectionName())
                        .aggregate(List.of(new Document("$indexStats", new Document())))
                        .forEach(stats -> {
                            if (indexName.equals(stats.getString("name"))) {
                                properties.append("usage", stats);
                            }
                        });
            } catch (RuntimeException e) {
                properties.append("usage", "not reported by the server: " + e.getMessage());
            }
            return properties;
        });
    }

    /** The tab content, set on the given tab, for the index of a collection. */
    public static IndexPropertiesTab create(Composite parent, AppWindow appWindow, Connection3 connection, String databaseName,
            String collectionName, String indexName, DTabItem tab) {
        // The query reads these names when it runs, so they must be set before any refresh.
        IndexPropertiesTab content = new IndexPropertiesTab(parent, connection, indexName);
        content.setDatabaseName(databaseName);
        content.setCollectionName(collectionName);
        tab.setControl(content);
        return content;
    }
}
