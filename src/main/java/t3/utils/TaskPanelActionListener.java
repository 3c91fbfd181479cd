package t3.utils;

import t3.schedule.ui.TaskPanel;

/**
 * Tab content that owns a task panel, whose actions (run, save, schedule) act on the tab's job.
 */
public interface TaskPanelActionListener {

    TaskPanel getTaskPanel();
}
