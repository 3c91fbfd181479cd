package t3.tasks.panel;

import t3.schedule.ui.TaskPanel;

/**
 * The collection import tab as its task header sees it.
 */
public interface TaskTab {

    TaskPanel getTask();
}
