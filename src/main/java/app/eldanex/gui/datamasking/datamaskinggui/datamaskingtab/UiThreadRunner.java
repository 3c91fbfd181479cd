package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * Runs work on the UI thread and returns once it is done.
 */
public interface UiThreadRunner {
    void runInUi(Runnable work);
}
