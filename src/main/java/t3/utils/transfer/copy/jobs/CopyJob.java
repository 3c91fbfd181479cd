package t3.utils.transfer.copy.jobs;

import java.util.concurrent.CompletableFuture;

import t3.utils.docsview.ConnectListener;

/**
 * A running collection copy; others can wait until it is done.
 */
public class CopyJob implements ConnectListener {

    private final CompletableFuture<?> run;

    public CopyJob(CompletableFuture<?> run) {
        this.run = run;
    }

    /** The operation to attach to progress tasks. */
    public ConnectListener getTask() {
        return this;
    }

    /** Waits until the copy has ended, whether it failed or not. */
    public void awaitDone() {
        run.exceptionally(e -> null).join();
    }
}
