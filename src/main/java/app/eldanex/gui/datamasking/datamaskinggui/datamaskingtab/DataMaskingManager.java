/*
 * A caller's start builds one task group plus one child task per unit, then hands the loop to a
 * single background thread. On that thread each unit opens its connections, counts and streams its
 * source documents through a MaskingDocumentWriter, and the writer passes the masked results to
 * CollectionWriter. CollectionWriter buffers write models and sends them in bulk writes. A failure
 * ends only its own unit's task, and the group completes once every unit has been tried.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.WriteModel;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.tasks.TaskSupport;
import t3.utils.AppDirectories;
import t3.utils.DocumentConverter;
import t3.utils.docking.WidgetUtils;
import t3.utils.document.Document2;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.pipeline.dispatch.writer.DispatchContext;
import t3.utils.pipeline.dispatch.writer.IDispatchDocumentWriter;
import t3.utils.tasks.ProgressTask;
import t3.utils.tasks.TaskOption;
import t3.utils.tasks.TaskRunner;

/**
 * Runs data masking units: reads each unit's source collection in _id order, masks the documents
 * and writes them to the target (by _id, so a rerun replaces what an earlier run wrote; in place
 * this overwrites the source). Each unit is a task under one task for the run.
 */
public class DataMaskingManager {
    /** Documents per collection when the licence limits masked runs. */
    private static final int LIMITED_DOCUMENTS = 1000;
    /**
     * Write models held before one bulkWrite. A unit of 1,200 documents flushes at 500 and again
     * at 1,000, then writes the last 200 in finish.
     */
    private static final int BATCH = 500;
    private final TaskRunner taskRunner;
    /**
     * One daemon thread runs the units one after another, so runs from separate start calls queue
     * behind each other and none of them keeps the JVM alive at exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Data masking");
        thread.setDaemon(true);
        return thread;
    });

    public DataMaskingManager(TaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }

    /** Starts the units of the job; without background, a failure is also shown in a dialog. */
    public void start(DataMaskingJob job, List units, boolean background) {
        ProgressTask group = taskRunner.newTaskGroup().title("Data Masking").withDescription(new StyledString(job.describe())).start();
        List<ProgressTask> tasks = new ArrayList<>();
        // Child tasks are built in list order on the calling thread, so tasks.get(i) matches
        // units.get(i) in the loop below. An element that is not a DataMaskingUnit throws here,
        // before any work is queued.
        for (Object unit : units) {
            tasks.add(taskRunner.newTask().parent(group).withOptions(TaskOption.ADD_PROGRESS_AT_END)
                    .title(((DataMaskingUnit) unit).getSource().toDisplayString() + " \u2192 " + ((DataMaskingUnit) unit).getTarget().toDisplayString())
                    .build());
        }
        // The limit is read once, and it applies to every unit of this run.
        boolean limited = TaskSupport.shouldShowNotice();
        executor.execute(() -> {
            for (int i = 0; i < units.size(); i++) {
                try {
                    // Both connections are opened again for each unit. If opening, reading or
                    // writing throws, only this unit's task fails and the loop moves on to the
                    // next unit.
                    run((DataMaskingUnit) units.get(i), open(job.getSourceConnectionId()), open(job.getTargetConnectionId()), tasks.get(i), limited);
                } catch (Exception e) {
                    tasks.get(i).fail("Data masking failed", e);
                    if (!background) {
                        // The executor thread is not the UI thread, so the dialog is posted with
                        // asyncExec.
                        WidgetUtils.asyncExec(() -> MessageDialogs.showError(AppWindow.getInstance().getShell(), "Data Masking", e.getMessage(), e));
                    }
                }
            }
            // The group completes after every unit, whether or not some of them failed.
            group.complete();
        });
    }

    private static Connection3 open(UUID id) {
        // A null id, or a connection the controller cannot give, ends in IllegalStateException.
        // The loop in start catches it as a failed unit.
        Connection3 connection = id == null ? null : AppWindow.getInstance().getController().getConnection(id, true);
        if (connection == null) {
            throw new IllegalStateException("The connection of the data masking job could not be opened.");
        }
        return connection;
    }

    private void run(DataMaskingUnit unit, Connection3 source, Connection3 target, ProgressTask task, boolean limited) {
        NamespaceEndpoint from = unit.getSource();
        MongoCollection<Document> input = source.getDatabase(from.getDatabase()).getCollection(from.getCollection());
        MongoCollection<Document> output = target.getDatabase(unit.getTarget().getDatabase()).getCollection(unit.getTarget().getCollection());
        // With the limit, progress is out of at most 1,000. A 5,000-document collection shows
        // 1,000, and a 300-document one shows 300.
        long total = limited ? Math.min(LIMITED_DOCUMENTS, input.countDocuments()) : input.countDocuments();
        List<MaskingField> fields = unit.getMapping() == null ? new ArrayList<>() : unit.getMapping().getMaskedFields();
        Path logs = AppDirectories.resolveDirectory("logs");
        MaskingDocumentWriter writer = MaskingDocumentWriterBuilder.create(new CollectionWriter(output), fields, unit.getSession())
                .withLogFile(logs == null ? null : logs.resolve("data-masking.log").toFile()).build();
        String namespace = from.getDatabase() + "." + from.getCollection();
        long count = 0;
        writer.begin();
        // In the MongoDB driver, limit(0) means no limit, so an unlimited run reads every
        // document. Sorting by _id keeps the order, and so the first 1,000, the same across runs.
        try (MongoCursor<Document> cursor = input.find().sort(Sorts.ascending("_id")).limit(limited ? LIMITED_DOCUMENTS : 0).iterator()) {
            while (cursor.hasNext()) {
                // Each document gets its zero-based position. Afterwards count equals the number
                // read, and both finish and the summary use it.
                writer.write(DocumentConverter.fromBson(cursor.next()), new DispatchContext(namespace, count++));
                task.setProgress((int) count, (int) total);
            }
            writer.finish(new DispatchContext(namespace, count));
        } finally {
            writer.close();
        }
        task.finish(null, count + " documents masked into " + unit.getTarget().toDisplayString());
    }

    /** Writes masked documents to a collection in batches, replacing documents of the same _id. */
    private static final class CollectionWriter implements IDispatchDocumentWriter {
        private final MongoCollection<Document> collection;
        private final List<WriteModel<Document>> batch = new ArrayList<>();

        CollectionWriter(MongoCollection<Document> collection) {
            this.collection = collection;
        }

        @Override
        public void write(Document2 document, DispatchContext context) {
            Document bson = DocumentConverter.convert(document);
            // A document with an _id becomes an upserting replacement, so a rerun overwrites the
            // earlier output instead of adding duplicates. A document without an _id is inserted.
            batch.add(bson.containsKey("_id")
                    ? new ReplaceOneModel<>(Filters.eq("_id", bson.get("_id")), bson, new ReplaceOptions().upsert(true))
                    : new InsertOneModel<>(bson));
            if (batch.size() >= BATCH) {
                flush();
            }
        }

        @Override
        public void finish(DispatchContext context) {
            flush();
        }

        private void flush() {
            if (!batch.isEmpty()) {
                // bulkWrite receives a copy of the batch, and the batch is cleared only after it
                // returns. If the write throws, the batch stays as it was and the exception
                // propagates.
                collection.bulkWrite(new ArrayList<>(batch));
                batch.clear();
            }
        }
    }
}
