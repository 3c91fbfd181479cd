/*
 * Exports documents into a collection on an open connection, inserting each with the chosen insert
 * mode, which starts as OVERWRITE_EXISTING. openWriter looks up the target collection when writing
 * starts. hasValidTarget checks that a connection, database and collection are set. The insert
 * mode is saved and restored with the unit's options.
 */
package t3.utils.export.options;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import com.mongodb.client.MongoCollection;
import t3.utils.DocumentConverter;
import t3.utils.export.InsertMode;
import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.source.ExportSource;
import t3.utils.export.target.TargetCollectionDescriptor;
import t3.utils.export.unit.ExportUnit;
import t3.utils.pipeline.dispatch.writer.IDispatchDocumentWriter;

/**
 * An export into another collection, which must be open; existing _ids follow the insert mode.
 */
public class CollectionOptions extends ExportUnit {

    private InsertMode insertMode = InsertMode.OVERWRITE_EXISTING;

    public CollectionOptions(ExportSource source) {
        super(source);
    }

    @Override
    public ExportFormat getFormat() {
        return ExportFormat.COLLECTION;
    }

    public InsertMode getInsertMode() {
        return insertMode;
    }

    public void setInsertMode(InsertMode insertMode) {
        this.insertMode = insertMode;
    }

    @Override
    protected IDispatchDocumentWriter openWriter(ExportSource source, boolean several) {
        TargetCollectionDescriptor target = getTarget().getCollection();
        Connection3 connection = ConnectionManager.getInstance().getOpenConnection(target.getConnectionId());
        if (connection == null) {
            throw new IllegalStateException("The target connection is not open");
        }
        MongoCollection<Document> collection = connection.getDatabase(target.getDatabase())
                .getCollection(several ? source.getCollectionName() : target.getCollection());
        // Each document is converted and inserted on its own, with no batching.
        return (document, context) -> insertMode.insert(collection, DocumentConverter.convert(document));
    }

    @Override
    public boolean hasValidTarget() {
        TargetCollectionDescriptor target = getTarget() == null ? null : getTarget().getCollection();
        // isNoneBlank needs both database and collection to be non-blank; a connection id alone
        // does not make the target valid.
        return target != null && target.getConnectionId() != null
                && StringUtils.isNoneBlank(target.getDatabase(), target.getCollection());
    }

    @Override
    protected void writeOptions(Map options) {
        options.put("insertMode", insertMode.name());
    }

    @Override
    protected void readOptions(Map options) {
        // A missing key keeps the current mode; an unknown name makes valueOf throw.
        insertMode = InsertMode.valueOf((String) options.getOrDefault("insertMode", insertMode.name()));
    }
}
