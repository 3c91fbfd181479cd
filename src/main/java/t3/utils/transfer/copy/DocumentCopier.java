/*
 * Copies MongoDB collections between connections. createJob wraps one copy in a background task
 * that first waits for the given earlier jobs and checks that the source connection is still open.
 * It then runs the static copy and finishes or fails the ProgressTask, showing a failure in a
 * dialog. copy itself may drop the target and may create it with the source's validator. It then
 * streams every source document through the InsertMode and finally recreates the source indexes,
 * leaving out _id_.
 */
package t3.utils.transfer.copy;

import java.util.List;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.swt.widgets.Shell;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.ValidationOptions;

import app.eldanex.gui.CopySpec;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import t3.utils.BackgroundTasks;
import t3.utils.docsview.ConnectListener;
import t3.utils.export.InsertMode;
import t3.utils.export.TargetMode;
import t3.utils.tasks.ProgressTask;
import t3.utils.tasks.TaskRunner;
import t3.utils.transfer.copy.jobs.CopyJob;

/**
 * Copies collections in the background, documents first, then their indexes; each copy ends its
 * progress task.
 */
public class DocumentCopier {

    private final ConnectionManager connections;
    private final Supplier<Shell> shell;

    public DocumentCopier(TaskRunner tasks, ConnectionManager connections, Supplier<Shell> shell) {
        this.connections = connections;
        this.shell = shell;
    }

    /** Whether the copy stays on one server, so it needs no other copy to finish first. */
    public static boolean canCopy(Connection3 source, String sourceDb, String sourceCollection, Connection3 target,
            String targetDb, String targetCollection, InsertMode mode) {
        // True only on one server and for a different namespace: shop.orders to shop.orders gives
        // false, while shop.orders to archive.orders gives true.
        return source.isSameServer(target) && !(sourceDb.equals(targetDb) && sourceCollection.equals(targetCollection));
    }

    public ConnectListener copyDocuments(ProgressTask task, CopySpec spec) {
        return createJob(task, spec, List.of());
    }

    public CopyJob createJob(ProgressTask task, CopySpec spec) {
        return createJob(task, spec, List.of());
    }

    /** Copies once the given jobs are done. */
    public CopyJob createJob(ProgressTask task, CopySpec spec, List<CopyJob> after) {
        return new CopyJob(BackgroundTasks.create(() -> {
            // awaitDone swallows exceptions, so each predecessor is waited for even if it failed,
            // and a failed one does not stop this copy.
            after.forEach(CopyJob::awaitDone);
            try {
                if (connections.getOpenConnection(spec.getSourceConn().getId()) == null) {
                    throw new IllegalStateException("The source connection was closed");
                }
                // REPLACE_TARGET becomes the replace flag, which drops the target first; validator
                // is passed as false, so these jobs never recreate the source validator.
                long count = copy(spec.getSourceConn(), spec.getSourceDb().getName(), spec.getCollection().getName(),
                        spec.getTargetConn(), spec.getTargetDb().getName(), spec.getTargetName(), spec.getClashPolicy(),
                        spec.getCopyMode() == TargetMode.REPLACE_TARGET, spec.isCopyIndexes(), false);
                task.finish(null, count + " documents copied");
            } catch (RuntimeException e) {
                task.fail("Copy failed", e);
                // The dialog is posted with asyncExec because this code runs on a background
                // thread, and SWT widgets may only be touched on the display thread.
                shell.get().getDisplay().asyncExec(() -> t3.utils.gui.dialogs.MessageDialogs.showError(shell.get(),
                        "Copy failed", e));
            }
            return null;
        }, "Copy collection"));
    }

    /** Copies one collection and returns the number of documents written. */
    public static long copy(Connection3 source, String sourceDb, String sourceCollection, Connection3 target,
            String targetDb, String targetCollection, InsertMode mode, boolean replace, boolean indexes,
            boolean validator) {
        MongoDatabase from = source.getDatabase(sourceDb);
        MongoDatabase to = target.getDatabase(targetDb);
        if (replace) {
            to.getCollection(targetCollection).drop();
        }
        // The validator is carried over only when the target collection does not exist yet; an
        // existing collection keeps its own options.
        if (validator && !target.getCollectionNames(targetDb, true).contains(targetCollection)) {
            Document info = from.listCollections().filter(new Document("name", sourceCollection)).first();
            // A source missing from listCollections, or one without options, yields an empty
            // options document, so the collection is created with no validator.
            Document options = info == null ? new Document() : info.get("options", new Document());
            CreateCollectionOptions create = new CreateCollectionOptions();
            if (options.get("validator") != null) {
                create.validationOptions(new ValidationOptions().validator(options.get("validator", Document.class)));
            }
            to.createCollection(targetCollection, create);
        }
        MongoCollection<Document> out = to.getCollection(targetCollection);
        long count = 0;
        for (Document document : from.getCollection(sourceCollection).find()) {
            mode.insert(out, document);
            count++;
        }
        if (indexes) {
            for (Document index : from.getCollection(sourceCollection).listIndexes()) {
                // The _id_ index is skipped because every collection already has it; v and ns are
                // stripped so that only the index definition is sent, and the command names the
                // target collection.
                if (!"_id_".equals(index.getString("name"))) {
                    index.remove("v");
                    index.remove("ns");
                    to.runCommand(new Document("createIndexes", targetCollection).append("indexes", List.of(index)));
                }
            }
        }
        return count;
    }
}
