package t3.tasks.panel;

import t3.schedule.ui.TaskToolbarFactory;

/**
 * The task tool bar factory under the name the collection import tab uses.
 */
public class TaskHeaderBuilder extends TaskToolbarFactory {
}
