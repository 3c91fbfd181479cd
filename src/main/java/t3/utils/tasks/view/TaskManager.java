package t3.utils.tasks.view;

import java.util.ArrayList;
import java.util.List;

import t3.utils.tasks.ProgressTask;

/** The list of progress tasks shown to the user, newest first unless a task asks to go last. */
public class TaskManager {

    private final List<ProgressTask> tasks = new ArrayList<>();

    public synchronized void addTask(ProgressTask task) {
        ProgressTask.addInOrder(tasks, task);
    }

    public synchronized void removeTask(ProgressTask task) {
        tasks.remove(task);
    }

    public synchronized List<ProgressTask> getTasks() {
        return new ArrayList<>(tasks);
    }
}
