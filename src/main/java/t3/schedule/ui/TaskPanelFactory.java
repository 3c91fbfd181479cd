package t3.schedule.ui;

/**
 * The task tool bar factory under the name a job tab uses.
 */
public class TaskPanelFactory extends TaskToolbarFactory {
}
