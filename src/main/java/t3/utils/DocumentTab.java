package t3.utils;

import t3.schedule.ui.TaskPanel;

/**
 * A tab that edits a task document; its task panel holds the task's name and actions.
 */
public interface DocumentTab {

    TaskPanel getTask();
}
