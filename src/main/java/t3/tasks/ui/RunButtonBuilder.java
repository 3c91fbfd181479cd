package t3.tasks.ui;

import t3.schedule.ui.TaskToolbarFactory;

/**
 * The task tool bar factory under the name the data masking tab uses.
 */
public class RunButtonBuilder extends TaskToolbarFactory {
}
