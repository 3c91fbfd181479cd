package t3.utils.pipeline.documents.workers;

import java.util.function.Consumer;

/**
 * Told when a worker ends: with null after success, else with the failure.
 */
public class WorkerCallback {

    private final Consumer<Throwable> listener;

    public WorkerCallback(Consumer<Throwable> listener) {
        this.listener = listener;
    }

    public void done(Throwable error) {
        listener.accept(error);
    }
}
