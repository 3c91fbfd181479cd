/*
 * Imports JSON documents read by SourceReader into the spec's collection. execute can first make a
 * full read pass with an empty consumer, so unreadable input fails before any write. It then
 * builds a writer that converts, inserts and counts each document, wraps that writer with masking
 * when the masking unit has a mapping, and runs an ImportWorker over a fresh reader. A failure the
 * worker reports through its callback is rethrown after run returns.
 */
package t3.utils.export.entries;

import java.util.HashMap;
import java.util.Map;

import org.bson.Document;

import com.mongodb.client.MongoCollection;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingDocumentWriterBuilder;
import app.utils.connman.Connection3;
import t3.utils.DocumentConverter;
import t3.utils.export.ExportSettings;
import t3.utils.pipeline.dispatch.writer.IDispatchDocumentWriter;
import t3.utils.pipeline.documents.readers.SourceReader;
import t3.utils.pipeline.documents.workers.ImportWorker;
import t3.utils.pipeline.documents.workers.WorkerCallback;

/**
 * JSON from a file or the clipboard imported into a collection, masked when the entry's masking
 * has a mapping. With validation, the whole text is parsed before anything is written.
 */
public class SourceEntry extends ImportEntry {

    private final boolean validate;
    private final ExportSettings settings;

    public SourceEntry(boolean validate, SourceSpec spec, ExportSettings settings) {
        super(spec);
        this.validate = validate;
        this.settings = settings;
    }

    public ExportSettings getSettings() {
        return settings;
    }

    @Override
    public long execute(Connection3 target) {
        if (validate) {
            new SourceReader(settings, 0).forEach(d -> {
            });
        }
        MongoCollection<Document> collection = target.getDatabase(getSpec().getDatabase())
                .getCollection(getSpec().getCollection());
        // One-element arrays let the lambdas update the count and the failure, since lambdas can
        // only capture effectively final locals.
        long[] count = {0};
        IDispatchDocumentWriter writer = (document, context) -> {
            getSpec().getInsertMode().insert(collection, DocumentConverter.convert(document));
            count[0]++;
        };
        DataMaskingUnit masking = getSpec().getMaskingUnit();
        if (masking.getMapping() != null) {
            // The masking writer wraps the counting one, so the returned count still comes from
            // the inserting lambda.
            writer = MaskingDocumentWriterBuilder.create(writer, masking.getMapping().getMaskedFields(), masking.getSession()).build();
        }
        Throwable[] failure = {null};
        ImportWorker worker = new ImportWorker(new SourceReader(settings, 0), writer);
        worker.setCallback(new WorkerCallback(e -> failure[0] = e));
        worker.run();
        if (failure[0] != null) {
            // The worker's error becomes the cause, so its original stack trace is kept.
            throw new IllegalStateException("Import from " + settings + " failed", failure[0]);
        }
        return count[0];
    }

    @Override
    public Map toMap() {
        Map map = new HashMap();
        // No kind key is written, so ImportEntry.fromMap sends these maps to SourceEntry.fromMap
        // by default.
        map.put("validate", validate);
        map.put("spec", getSpec().toMap());
        map.put("settings", settings.toMap());
        return map;
    }

    public static SourceEntry fromMap(Map map) {
        return new SourceEntry(Boolean.TRUE.equals(map.get("validate")), SourceSpec.fromMap((Map) map.get("spec")),
                ExportSettings.fromMap((Map) map.get("settings")));
    }
}
