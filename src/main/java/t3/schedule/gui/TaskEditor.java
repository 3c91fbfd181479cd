package t3.schedule.gui;

/**
 * The JSON import tab as its task header sees it.
 */
public interface TaskEditor {

    TaskDescriptor getTask();
}
