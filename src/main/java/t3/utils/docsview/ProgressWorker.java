package t3.utils.docsview;

/**
 * Work whose progress a WorkerProgressMonitor polls.
 */
public interface ProgressWorker {

    boolean isFinished();

    /** False while the total is not known yet. */
    boolean hasProgress();

    long getProgress();

    long getTotal();
}
