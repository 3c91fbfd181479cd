package t3.schedule.ui;

/**
 * A job tab that closes itself; force closes without asking about unsaved changes.
 */
public interface AnalysisOptions {

    boolean closeTab(boolean force);

    /** Its job was edited and is now unsaved. */
    void onModified();
}
