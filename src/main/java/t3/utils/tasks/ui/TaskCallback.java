package t3.utils.tasks.ui;

/**
 * Runs on the UI thread once a BackgroundTask has ended; error and errorMessage tell whether and
 * why it failed.
 */
public abstract class TaskCallback implements Runnable {

    protected Throwable error;
    protected String errorMessage;

    public boolean hasFailed() {
        return error != null;
    }

    public void setError(Throwable error) {
        this.error = error;
        this.errorMessage = error.getMessage() != null ? error.getMessage() : error.toString();
    }
}
