package t3.schedule.gui;

/**
 * The tasks view as the quick start page uses it.
 */
public interface ToolBarMouseListener {

    /** Lets the user start a new export or import task. */
    void showExport();
}
