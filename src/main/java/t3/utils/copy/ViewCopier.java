/*
 * Builds a create command for a view from its source name and pipeline, runs it on the target
 * database in a background task, and reports success or a runtime failure to the progress task.
 */
package t3.utils.copy;

import org.bson.Document;

import app.utils.connman.Connection3;
import app.utils.connman.ViewDefinition;
import t3.utils.BackgroundTasks;
import t3.utils.docsview.ConnectListener;
import t3.utils.tasks.ProgressTask;
import t3.utils.transfer.copy.jobs.CopyJob;

/**
 * Creates a copy of a view (its source collection name and pipeline) in another database, in the
 * background.
 */
public class ViewCopier {

    public ConnectListener copyView(ViewDefinition view, ProgressTask task, Connection3 target, String database,
            String name) {
        return new CopyJob(BackgroundTasks.create(() -> {
            try {
                Document create = new Document("create", name).append("viewOn", view.sourceName).append("pipeline",
                        view.pipeline);
                // putIfAbsent keeps create, viewOn and pipeline as set above even when the options
                // hold the same keys; any other option is added.
                view.options.forEach((key, value) -> create.putIfAbsent(key, value));
                // The view is created under the given name in the given database of the target
                // connection.
                target.getDatabase(database).runCommand(create);
                task.complete();
            } catch (RuntimeException e) {
                task.fail("Copy of view " + view.name + " failed", e);
            }
            return null;
        }, "Copy view"));
    }
}
