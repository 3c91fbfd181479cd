/*
 * Drops each given index in turn through its collection's connection and tells the connection to
 * invalidate that database and collection. Each dropped node is appended to a list the caller
 * supplies. The first failing index stops the loop, so the caller's list holds exactly the indexes
 * dropped before the failure.
 */
package t3.eldanex.mongodb.app;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.List;

import t3.utils.analytics.ActivityLogger;
import app.utils.connman.Connection3;
import t3.utils.tasks.ui.BackgroundTask;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.IndexNode;

class IndexDropTask extends BackgroundTask {

  final List indexes;
  final List droppedIndexes;
  final AppController controller;

  IndexDropTask(AppController controller, List indexes, List droppedIndexes) {
    this.controller = controller;
    this.indexes = indexes;
    this.droppedIndexes = droppedIndexes;
  }

  @Override
  public void execute() {
    // The lists are raw, so every element must be an IndexNode or the cast throws.
    for (Object n : indexes) {
      IndexNode index = (IndexNode) n;
      final CollectionNode collection = index.getParentFolder().getCollection();
      // The drop is logged before the collection check, so an index that then fails is still
      // counted.
      ActivityLogger.INSTANCE.logIndexDrop();
      if (collection == null) {
        throw new IllegalStateException("Couldn't determine collection of this index");
      }
      final Connection3 conn = collection.getConnection();
      if (conn != null) {
        final MongoDatabase mongoDatabase = conn.getDatabase(collection.getDatabaseName());
        final MongoCollection<?> mongoCollection = mongoDatabase.getCollection(collection.getName());
        mongoCollection.dropIndex(index.getIndexName());
        conn.invalidate(collection.getDatabaseName(), collection.getName());
        droppedIndexes.add(index);
      } else {
        throw new IllegalStateException("Currently not connected");
      }
    }
  }
}
