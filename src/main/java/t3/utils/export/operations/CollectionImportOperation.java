/*
 * Reads every document of a source collection and inserts each into the target collection with the
 * target's insert mode, counting the inserts. Both connections are looked up among the open
 * connections by id. The writes go through a masking writer when the target's masking unit has a
 * mapping. A failure reported to the worker's callback is rethrown after the run. toMap stores
 * source and target so ImportOperation.fromMap can rebuild the operation.
 */
package t3.utils.export.operations;

import java.util.HashMap;
import java.util.Map;

import org.bson.Document;

import com.mongodb.client.MongoCollection;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingDocumentWriterBuilder;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import t3.utils.DocumentConverter;
import t3.utils.pipeline.dispatch.writer.IDispatchDocumentWriter;
import t3.utils.pipeline.documents.workers.ImportWorker;
import t3.utils.pipeline.documents.workers.WorkerCallback;

/**
 * Copies a collection into another, masked when the target's masking has a mapping.
 */
public class CollectionImportOperation extends ImportOperation {

    private final SourceCollectionDetails source;

    public CollectionImportOperation(TargetCollectionDetails target, SourceCollectionDetails source) {
        super(target);
        this.source = source;
    }

    public SourceCollectionDetails getSource() {
        return source;
    }

    @Override
    public long execute() {
        Connection3 from = open(source.getConnectionId(), "source");
        Connection3 to = open(getTarget().getConnectionId(), "target");
        MongoCollection<Document> collection = to.getDatabase(getTarget().getDatabase()).getCollection(getTarget().getCollection());
        // One-element arrays let the lambdas update the count and the failure, since captured
        // locals must be effectively final. The count rises only after insert returns, so it
        // counts documents written.
        long[] count = {0};
        IDispatchDocumentWriter writer = (document, context) -> {
            getTarget().getInsertMode().insert(collection, DocumentConverter.convert(document));
            count[0]++;
        };
        DataMaskingUnit masking = getTarget().getMaskingUnit();
        if (masking.getMapping() != null) {
            // The masking writer wraps the plain one, so documents are masked before the insert
            // and are still counted there.
            writer = MaskingDocumentWriterBuilder.create(writer, masking.getMapping().getMaskedFields(), masking.getSession()).build();
        }
        Throwable[] failure = {null};
        ImportWorker worker = new ImportWorker(from.getDatabase(source.getDatabase()).getCollection(source.getCollection()).find(),
                writer);
        // Errors arrive through the callback instead of leaving run(); each report overwrites the
        // last, so the latest one is kept.
        worker.setCallback(new WorkerCallback(e -> failure[0] = e));
        worker.run();
        if (failure[0] != null) {
            // The failure is kept as the cause, so the caller sees the underlying error.
            throw new IllegalStateException("Import of " + source.getCollection() + " failed", failure[0]);
        }
        return count[0];
    }

    private static Connection3 open(java.util.UUID id, String side) {
        // A null id and a connection that is not open both end in the same exception, naming the
        // side.
        Connection3 connection = id == null ? null : ConnectionManager.getInstance().getOpenConnection(id);
        if (connection == null) {
            throw new IllegalStateException("The " + side + " connection is not open");
        }
        return connection;
    }

    @Override
    public Map toMap() {
        Map map = new HashMap();
        map.put("source", source.toMap());
        map.put("target", getTarget().toMap());
        return map;
    }
}
