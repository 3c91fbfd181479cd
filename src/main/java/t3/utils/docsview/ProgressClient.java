package t3.utils.docsview;

/**
 * Shows the progress of the operation it currently follows.
 */
public interface ProgressClient {

    void setProgressListener(ConnectListener progress);

    /** True while the client still follows this operation. */
    boolean isCurrentListener(ConnectListener progress);

    void updateProgress(long done, long total);
}
