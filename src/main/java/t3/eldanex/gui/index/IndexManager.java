/*
 * Runs index operations on MongoDB collections through the Java driver and keeps the application's
 * connection tree in step with them. Most server-side methods reject a missing connection or blank
 * names with IllegalStateException, then list, drop or hide indexes. listIndexStats joins
 * listIndexes output with collStats sizes and $indexStats usage into IndexWrapper rows. Tree-side
 * methods change the index child nodes of a collection node only when its children are already
 * loaded, and for a time-series collection (getFlag true) they repeat the change on its
 * system.buckets. counterpart. Dropping and hiding fire TIMESERIES_INDEX_MODIFIED through
 * IndexChangeNotifier when such a counterpart is involved.
 */
package t3.eldanex.gui.index;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.index.model.IndexEditorModel;
import t3.eldanex.gui.index.model.IndexOperation;
import t3.eldanex.gui.index.model.IndexWrapper;
import t3.eldanex.gui.index.util.IndexUtils;
import app.utils.connman.Connection3;
import t3.utils.DocumentConverter;
import t3.utils.document.Document2;
import t3.utils.format.DateFormatter;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.IndexSpec;
import t3.utils.opentree.ViewNode;
import t3.utils.time.DateUtils;

/**
 * Manager to deal with all operations related to MongoDB Indexes
 *
 */
public class IndexManager {

    /**
     * Captured once from the AppWindow singleton; all tree reloads and refreshes go through it.
     */
    private final AppWindow appWindow;
    
    
    public IndexManager() {
        appWindow = AppWindow.getInstance();
    }

    /**
     * Checks if an index with the given name already exists
     * @param connInfo the connection
     * @param databaseName the db name
     * @param collectionName the collection name
     * @param indexName the index name
     * @return true - if index exists, false otherwise
     */
    public boolean hasIndex(Connection3 connInfo, String databaseName, String collectionName, String indexName) {
        // Any null argument yields false without contacting the server.
        if (null == connInfo || null == databaseName || null == collectionName || null == indexName) {
            return false;
        }
        MongoCollection mongoCollection = connInfo.getDatabase(databaseName).getCollection(collectionName);
        // Scans the server's index list in order and stops at the first exact name match.
        Iterator<Document> indexIter = mongoCollection.listIndexes().iterator();
        while (indexIter.hasNext()) {
            Document currentIndex = indexIter.next();
            // An index document without a name is compared as an empty string instead of causing a
            // failure.
            String existingIndexName = (null != currentIndex.get("name")? (String) currentIndex.get("name") : "");
            if (existingIndexName.equals(indexName)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Gets all index statistics for a given a MongoDB connection
     *
     * @param connInfo the MongoDB connection
     * @param databaseName the database name
     * @param cn the collection name
     * @return a list of <code>IndexWrapper</code>
     */
    public List listIndexStats(Connection3 connInfo, String databaseName, String cn) {
        // Filled as indexes are read; on any exception, the rows built so far are still returned.
        List<IndexWrapper> indexWrapperList = new ArrayList<>();
        
        try {
            MongoCollection mongoCollection = connInfo.getDatabase(databaseName).getCollection(cn);
            Document indexSizes = null;
            // collStats with scale 1.0 reports index sizes in bytes, keyed by index name under
            // indexSizes.
            Document collStatsCmd = new Document("collStats", cn).append("scale", 1.0);
            Document collStats = connInfo.getDatabase(databaseName).runCommand(collStatsCmd);

            if(collStats.containsKey("indexSizes")) {
                indexSizes = (Document) collStats.get("indexSizes");
            }
            Iterator<Document> indexIter = connInfo.getDatabase(databaseName).getCollection(cn).listIndexes().iterator();

            while (indexIter.hasNext()) {
                Document currentIndex = indexIter.next();
                IndexWrapper index = new IndexWrapper();
                // The unique flag is set explicitly when IndexUtils recognizes the index as
                // unique, before the document is converted and loaded.
                if (IndexUtils.isUnique(currentIndex)) {
                    currentIndex.put("unique", Boolean.TRUE);
                }
                Document2 newDoc = DocumentConverter.fromBson(currentIndex);
                index.getIndex().load(newDoc);
                String indexName = index.getIndex().getName();
                // The wrapper name set here is what the $indexStats results are matched against
                // below.
                index.setName(indexName);

                // Size falls back to 0 when collStats had no indexSizes or no entry for this name;
                // going through String.valueOf lets any numeric BSON type be parsed.
                double indexSize = null != indexSizes ? null != indexSizes.get(indexName) ? Double.parseDouble(String.valueOf(indexSizes.get(indexName))) : 0D : 0D;
                index.setSize(indexSize);
                index.setKeysInfo(index.getIndex().getKeysInfo());
                index.setPropertiesInfo(index.getIndex().getPropertiesInfo());
                // Usage and status stay n/a unless $indexStats later reports accesses for this
                // index.
                index.setUsage("n/a");
                index.setStatus("n/a");
                index.captureState();

                indexWrapperList.add(index);
            }

            // $indexStats takes an empty document and returns one document per index; the sort by
            // name only orders the results, since each result is matched by name.
            List pipeline = new ArrayList();
            Document statsDocument = new Document("$indexStats", new HashMap());
            pipeline.add(statsDocument);
            pipeline.add(new Document("$sort", new Document("name", 1)));
            AggregateIterable iterable = mongoCollection.aggregate(pipeline);
            Iterator iter = iterable.iterator();
            while (iter.hasNext()) {
                Document doc = (Document) iter.next();
                // Finds the wrapper with the same name; stats documents with no matching wrapper
                // are skipped.
                Optional<IndexWrapper> idx = indexWrapperList.stream().filter(indexWrapper -> indexWrapper.getName().equals(doc.get("name"))).findFirst();
                if (idx.isPresent()) {
                    if (doc.containsKey("accesses")) {
                        IndexWrapper index = idx.get();

                        Document accesses = (Document) doc.get("accesses");
                        Document2 accessDoc = DocumentConverter.fromBson(accesses);
                        // Example: accesses with ops 42 give a usage of 42 since followed by the
                        // formatted since date.
                        index.setUsage(accessDoc.getChild("ops").getValue() + " since " + DateFormatter.format((Date)
                                accessDoc.getChild("since").getValue(), false));

                        // A stale index gets level Warning and the text Unused for N days, counted
                        // from the since date; any other index gets Green and Good.
                        long idxSinceDays = DateUtils.daysSince((Date) accessDoc.getChild("since").getValue());
                        index.setStatusLevel(IndexUtils.isStale(idxSinceDays) ? "Warning" : "Green");
                        index.setStatus(IndexUtils.isStale(idxSinceDays)? "Unused for " + idxSinceDays + " days" : "Good");

                        // A hidden index overrides both status fields, whatever its usage.
                        if (index.getIndex().isHidden()) {
                            index.setStatus("Hidden");
                            index.setStatusLevel("Hidden");
                        }
                    }
                }


            }
        } catch (Exception e) {
            Logger.error("Error in getting indexes list ", e);
        }
        return indexWrapperList;
    }
    
    /**
     * Drop the specified Index based on the Index name provided
     *
     * @param connInfo MongoDB connection instance
     * @param databaseName the database name
     * @param cn the collection name
     * @param indexName the index name
     */
    public void dropIndex2(Connection3 connInfo, String databaseName, String cn, String indexName) {
        // Each missing or blank argument is rejected before the server is contacted.
        if (connInfo == null) {
            throw new IllegalStateException("Currently not connected");
        }
        if (StringUtils.isBlank(databaseName)) {
            throw new IllegalStateException("Database name is empty or not valid");
        }
        if (StringUtils.isBlank(cn)) {
            throw new IllegalStateException("Collection name is empty or not valid");
        }
        if (StringUtils.isBlank(indexName)) {
            throw new IllegalStateException("Index name is empty or not valid");
        }

        MongoCollection mongoCollection = connInfo.getDatabase(databaseName).getCollection(cn);
        // Drops the index by name on the server only; tree nodes are not touched here.
        mongoCollection.dropIndex(indexName);
   }

    /**
     * Either hide or un-hide the index
     * @param connInfo MongoDB connection instance
     * @param databaseName the database string
     * @param cn the collection string
     * @param indexHidden hidden or not
     */
    public void setIndexHidden(Connection3 connInfo, String databaseName, String cn, String indexName, boolean indexHidden) {
        if (connInfo == null) {
            throw new IllegalStateException("Currently not connected");
        }
        if (StringUtils.isBlank(databaseName)) {
            throw new IllegalStateException("Database name is empty or not valid");
        }
        if (StringUtils.isBlank(cn)) {
            throw new IllegalStateException("Collection name is empty or not valid");
        }
        if (StringUtils.isBlank(indexName)) {
            throw new IllegalStateException("Index name is empty or not valid");
        }

        // Builds the command {collMod: cn, index: {name, hidden}} and runs it on the collection's
        // database.
        MongoDatabase database = connInfo.getDatabase(databaseName);
        Document hiddenIndex = new Document();
        hiddenIndex.append("name", indexName); //$NON-NLS-1$
        hiddenIndex.append("hidden", indexHidden); //$NON-NLS-1$

        Document collMod = new Document();
        collMod.append("collMod", cn); //$NON-NLS-1$
        collMod.append("index", hiddenIndex); //$NON-NLS-1$

        Document executeResult = database.runCommand(collMod);
        // A reply without ok equal to 1.0 becomes an IllegalArgumentException whose message is the
        // reply as JSON.
        if (isErrorResult(executeResult)) {
            throw new IllegalArgumentException(executeResult.toJson());
        }
    }

    /**
     * Refresh index nodes in GUI
     * @param collectionNode the collection node
     */
    public void refreshIndexNode(CollectionNode collectionNode) {
        if (null == collectionNode) {
            return;
        }

        appWindow.getConnectionTree().reloadNode(collectionNode);

        // getFlag marks a time-series collection. Its bucket node is reloaded only if its children
        // were already loaded, so a node that was never expanded stays unloaded.
        if (collectionNode.getFlag()) {
            //if timeseries, refresh the bucket collection too
            ViewNode timeSeriesBucketCollection = collectionNode.getDatabase().getViewNode("system.buckets." + collectionNode.getName());
            if (null != timeSeriesBucketCollection && timeSeriesBucketCollection.getChildren().isLoaded()) {
                appWindow.getConnectionTree().reloadNode(timeSeriesBucketCollection);
            }

        }
    }

    /**
     * Applies an index operation to the collection node in the tree, and for time series also to its bucket collection node
     * @param collectionNode the node on which the index operation needs to be carried out
     * @param index the index
     * @param operation the operation
     * @param indexName the index name effected
     * @return true - if the node was modified, false otherwise
     */
    public boolean applyIndexOperation(CollectionNode collectionNode, IndexEditorModel index, IndexOperation operation, String indexName) {
        // The spec holds the name and hidden state used if a new node has to be created.
        IndexSpec createdIndex = new IndexSpec(index.getName(), index.isHidden());
        // Only the main node's result is returned; the bucket node's result is ignored.
        boolean resourceModified = applyToNode(collectionNode, createdIndex, operation, indexName);
        if (collectionNode.getFlag()) {
            //if timeseries, act on the bucket collection too
            applyToNode(collectionNode.getDatabase().getViewNode("system.buckets." + collectionNode.getName()), createdIndex, operation, indexName);
        }
        return resourceModified;
    }

    /**
     * Removes the index node from the collection node and from its counterpart, then notifies
     * listeners if the counterpart changed.
     */
    public void dropIndexNode(CollectionNode collectionNode, IndexEditorModel index) {
        if (null == collectionNode) {
            return;
        }
        boolean resourceModified;
        IndexSpec createdIndex = new IndexSpec(index.getName(), index.isHidden());
        String indexName = index.getName();
        // The result for the node itself is discarded; only the counterpart decides whether an
        // event fires.
        applyToNode(collectionNode, createdIndex, IndexOperation.DROP, indexName);
        if (collectionNode.getFlag()) {
            //if timeseries, drop on the bucket collection node too
            resourceModified = applyToNode(collectionNode.getDatabase().getViewNode("system.buckets." + collectionNode.getName()), createdIndex, IndexOperation.DROP, indexName);
        } else {
            // The node may be a bucket collection; removing the system.buckets. prefix from its
            // name finds its time-series collection, while a plain collection's name is looked up
            // unchanged.
            resourceModified = applyToNode(collectionNode.getDatabase().findCollection(collectionNode.getName().replace("system.buckets.","")), createdIndex, IndexOperation.DROP, indexName);
        }
        if (resourceModified) {
            IndexChangeNotifier.getInstance().fireEvent(IndexEventType.TIMESERIES_INDEX_MODIFIED);
        }
    }

    /**
     * Applies HIDE_UN_HIDE to the node, then reloads the counterpart and fires
     * TIMESERIES_INDEX_MODIFIED for a time-series or bucket collection; plain collections fire
     * nothing.
     */
    public void hideIndexNode(CollectionNode collectionNode, IndexEditorModel index) {
        if (null == collectionNode) {
            return;
        }
        IndexSpec createdIndex = new IndexSpec(index.getName(), index.isHidden());
        String indexName = index.getName();
        applyToNode(collectionNode, createdIndex, IndexOperation.HIDE_UN_HIDE, indexName);
        if (collectionNode.getFlag()) {
            //if timeseries, refresh the bucket collection node too
            ViewNode viewRealNode = collectionNode.getDatabase().getViewNode("system.buckets." + collectionNode.getName());
            appWindow.getConnectionTree().reloadNode(viewRealNode);
            IndexChangeNotifier.getInstance().fireEvent(IndexEventType.TIMESERIES_INDEX_MODIFIED);

        } else if(collectionNode.getName().startsWith("system.buckets.")) {
            //bucket collection: refresh the time series collection node
            CollectionNode collMetraNode = collectionNode.getDatabase().findCollection(collectionNode.getName().replace("system.buckets.",""));
            appWindow.getConnectionTree().reloadNode(collMetraNode);
            IndexChangeNotifier.getInstance().fireEvent(IndexEventType.TIMESERIES_INDEX_MODIFIED);
        }

    }

    /**
     * Returns false and does nothing, not even refresh the tree, unless the node exists and its
     * children are loaded.
     */
    private boolean applyToNode(CollectionNode collectionNode, IndexSpec createdIndex, IndexOperation operation, String indexName) {
        if (null != collectionNode && collectionNode.getChildren().isLoaded()) {
            boolean isModified = false;
            // An existing node named indexName can be removed, have its visibility set from its
            // hidden flag, or be replaced by a new node built from createdIndex.
            if (collectionNode.hasItem(indexName)) {
                IndexNode indexNode = collectionNode.findItem(indexName);
                if (IndexOperation.DROP.equals(operation)) {
                    collectionNode.removeChild(indexNode);
                    isModified = true;
                } else if (IndexOperation.HIDE_UN_HIDE.equals(operation)) {
                    indexNode.setVisible(indexNode.isHidden());
                    isModified = true;
                } else if(IndexOperation.DROP_AND_RECREATE.equals(operation)) {
                    collectionNode.removeChild(indexNode);
                    new IndexNode(createdIndex, collectionNode.getChildren());
                    isModified = true;
                }
            } else if (!collectionNode.hasItem(createdIndex.getName())) {
                if (IndexOperation.ADD.equals(operation) || IndexOperation.PASTE.equals(operation)) {
                    new IndexNode(createdIndex, collectionNode.getChildren());
                    isModified = true;
                }
            }

            // The viewer is refreshed even when nothing changed.
            appWindow.getConnectionTree().getTreeViewer().refresh(collectionNode, true);
            appWindow.getConnectionTree().getTreeViewer().update(collectionNode, null);
            return isModified;
        }
        return false;
    }

    /**
     * Gets all indexes names for a given a MongoDB connection
     *
     * @param connInfo the MongoDB connection
     * @param databaseName the database name
     * @param collectionName the collection name
     * @return a list of index names available for the collection name
     */
    public List listIndexNames(Connection3 connInfo, String databaseName, String collectionName) {
        if (connInfo == null) {
            throw new IllegalStateException("Currently not connected");
        }
        if (StringUtils.isBlank(databaseName)) {
            throw new IllegalStateException("Database name is empty or not valid");
        }
        if (StringUtils.isBlank(collectionName)) {
            throw new IllegalStateException("Collection name is empty or not valid");
        }

        MongoCollection mongoCollection = connInfo.getDatabase(databaseName).getCollection(collectionName);
        List<String> indexNames = new ArrayList<>();
        // An index document with no name adds a null entry.
        Iterator<Document> indexIter = mongoCollection.listIndexes().iterator();
        while (indexIter.hasNext()) {
            Document currentIndex = indexIter.next();
            indexNames.add((String) currentIndex.get("name"));
        }

        return indexNames;
    }

    /**
     * Decides from the tree's collection node, not from the server; a node that cannot be found
     * counts as not time series.
     */
    public boolean isTimeSeries(Connection3 connInfo, String databaseName, String collectionName) {
        if (connInfo == null) {
            throw new IllegalStateException("Currently not connected");
        }
        if (StringUtils.isBlank(databaseName)) {
            throw new IllegalStateException("Database name is empty or not valid");
        }
        if (StringUtils.isBlank(collectionName)) {
            throw new IllegalStateException("Collection name is empty or not valid");
        }

        CollectionNode collectionNode = appWindow.getController().findNode(connInfo, databaseName, collectionName);

        if (null != collectionNode) {
            return collectionNode.getFlag();
        }

        return false;
    }

    private static boolean isErrorResult(Document executeResult) {
        // A reply counts as an error when ok is missing or its double value is anything other than
        // 1.0.
        return !executeResult.containsKey("ok") || executeResult.getDouble("ok") != 1.0;
    }

}
