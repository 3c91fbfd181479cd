package t3.utils.preview.sampling.jobs;

import java.util.function.Consumer;

/**
 * Connects a schema sample job to the view that waits for it; once cancelled it passes nothing on.
 */
public class SchemaListener {

    private final Consumer<Throwable> view;
    private volatile boolean cancelled;

    public SchemaListener(Consumer<Throwable> view) {
        this.view = view;
    }

    public void cancel() {
        cancelled = true;
    }

    void done(Throwable error) {
        if (!cancelled) {
            view.accept(error);
        }
    }
}
