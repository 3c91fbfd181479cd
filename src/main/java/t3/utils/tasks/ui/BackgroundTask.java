package t3.utils.tasks.ui;

/**
 * Work that TaskExecutor runs off the UI thread; what it throws goes to the task's TaskCallback.
 */
public abstract class BackgroundTask {

    public abstract void execute() throws Exception;
}
