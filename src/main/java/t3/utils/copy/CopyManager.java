/*
 * Wraps a collection copy in a background task and returns it as a CopyJob. The copier's document
 * count, or a runtime failure, is reported to the given progress task, so each copy ends that task
 * either way.
 */
package t3.utils.copy;

import app.utils.connman.Connection3;
import t3.utils.BackgroundTasks;
import t3.utils.docsview.ConnectListener;
import t3.utils.export.InsertMode;
import t3.utils.tasks.ProgressTask;
import t3.utils.transfer.copy.DocumentCopier;
import t3.utils.transfer.copy.jobs.CopyJob;

/**
 * Copies collections between databases and servers in the background; each copy ends its
 * progress task.
 */
public class CopyManager {

    public ConnectListener copyCollection(Connection3 source, String sourceDb, String sourceCollection, ProgressTask task,
            Connection3 target, String targetDb, String targetCollection, InsertMode mode, boolean replace,
            boolean copyIndexes, boolean copyValidator) {
        return new CopyJob(BackgroundTasks.create(() -> {
            try {
                long count = DocumentCopier.copy(source, sourceDb, sourceCollection, target, targetDb, targetCollection,
                        mode, replace, copyIndexes, copyValidator);
                // A count of 120 finishes the task with "120 documents copied".
                task.finish(null, count + " documents copied");
            } catch (RuntimeException e) {
                task.fail("Copy of " + sourceCollection + " failed", e);
            }
            return null;
        }, "Copy collection"));
    }
}
