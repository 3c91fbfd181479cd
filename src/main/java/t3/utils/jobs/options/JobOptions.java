package t3.utils.jobs.options;

/**
 * How a job started from the main window reports its end.
 */
public interface JobOptions {

    /** Whether the job's result (such as the exported file) is opened when it is done. */
    default boolean openResult() {
        return true;
    }
}
