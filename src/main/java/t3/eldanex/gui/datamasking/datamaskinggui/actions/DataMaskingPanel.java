package t3.eldanex.gui.datamasking.datamaskinggui.actions;

/**
 * A panel that lists masking results and offers to reschema or to show the tasks.
 */
interface DataMaskingPanel {
    void reschema();

    void showTasks();

    Object getSelectedResult();

    void showResult(Object result);

    void updateControls();
}
