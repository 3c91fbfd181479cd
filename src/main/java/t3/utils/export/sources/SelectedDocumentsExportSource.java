/*
 * Exports only the documents selected in a result view, held in memory, with a generated script
 * label naming the collection.
 */
package t3.utils.export.sources;

import java.util.List;

import app.utils.connman.ConnectionConfig;
import t3.utils.export.source.InMemorySource;
import t3.utils.export.source.ScriptSourceType;

/**
 * The documents selected in a result view.
 */
public class SelectedDocumentsExportSource extends InMemorySource {

    public SelectedDocumentsExportSource(List documents, ConnectionConfig config, String database, String collection) {
        // For a collection "orders" the label reads "Selected documents of orders". A null config
        // gives a source without a connection id.
        super(ScriptSourceType.SELECTED_DOCUMENTS, "Selected documents of " + collection, documents,
                config == null ? null : config.getId(), database, collection);
    }
}
