package t3.utils;

/**
 * Tab content whose job can be loaded from and saved as a task (the Task menu items).
 */
public interface TaskEditor {

    void loadTask();

    void saveTask();

    void saveTaskAs();
}
