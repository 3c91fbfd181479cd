/*
 * Background task that creates an index on the view's selected collection, optionally dropping an
 * existing index first. For a plain create, it lists the collection's indexes and throws if one
 * with the target name already exists. For a recreate, it drops the old index by name if that
 * index is listed. It then reports progress on the UI thread, calls createIndex with the stored
 * keys and options, and lists the indexes again, throwing if none has the target name.
 */
package t3.eldanex.gui.index;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;

import org.bson.Document;

import t3.utils.docking.WidgetUtils;
import t3.utils.tasks.ui.BackgroundTask;

class IndexBuildTask
    extends BackgroundTask
{
    final IndexManagerView owner;

    final String oldIndexName;
    final boolean recreate;
    final String indexName;
    final Document keys;
    final IndexOptions options;

    IndexBuildTask(IndexManagerView _owner, boolean _recreate, String _oldIndexName, String _indexName, Document _keys, IndexOptions _options)
    {
        owner = _owner;
        recreate = _recreate;
        oldIndexName = _oldIndexName;
        indexName = _indexName;
        keys = _keys;
        options = _options;
    }

    @Override
    public void execute()
    {
        MongoCollection<Document> selectedCollection = owner.connection.getDatabase(owner.databaseName).getCollection(owner.collectionName);
        // This pre-check compares names only; a null indexName never counts as existing.
        if (!recreate)
        {
            boolean alreadyExists = false;
            for (var indexDoc : selectedCollection.listIndexes())
            {
                if (null != indexName && indexName.equals(indexDoc.getString("name")))
                {
                    alreadyExists = true;
                    break;
                }
            }
            if (alreadyExists)
                throw new IndexOperationException("The build returned no error, but the new index could not be created.\n" +
                                                  "Probably, another index with the exact same key set already exists.", 100);
        }
        else
        {
            // dropIndex is called only when the old name appears in the list, so a missing old
            // index is skipped instead of making the drop fail.
            for (var indexDoc : selectedCollection.listIndexes())
            {
                if (oldIndexName.equals(indexDoc.getString("name")))
                {
                    selectedCollection.dropIndex(oldIndexName);
                }
            }
        }
        // execute runs off the UI thread, but statusReporter touches widgets, so the update goes
        // through syncExec, which waits until the status is set.
        WidgetUtils.syncExec(() -> {
            owner.statusReporter.setStatus((recreate ? "Index drop and recreation is in progress" : "Index creation is in progress"),
                                            IndexStatus.IN_PROGRESS);
        });

        selectedCollection.createIndex(keys, options);
        // The new index is confirmed by name after creation; a null indexName never matches, so
        // this check then throws.
        boolean alreadyExists = false;
        for (var indexDoc : selectedCollection.listIndexes())
        {
            if (null != indexName && indexName.equals(indexDoc.getString("name")))
            {
                alreadyExists = true;
                break;
            }
        }

        if (!alreadyExists)
            throw new IllegalArgumentException("The build returned no error, but the new index was not created.\n" +
                                               "Probably, another index with the exact same key set already exists.");
    }
}
