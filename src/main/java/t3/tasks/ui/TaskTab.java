package t3.tasks.ui;

import t3.schedule.ui.TaskPanel;

/**
 * The data masking tab as its task header sees it.
 */
public interface TaskTab {

    TaskPanel getTaskPanel();

    boolean isReadOnly();
}
