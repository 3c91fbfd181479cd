package t3.utils.operations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import app.eldanex.gui.AppWindow;
import t3.utils.tasks.ProgressTask;
import t3.utils.tasks.TaskState;
import t3.utils.tasks.view.TaskManager;

/**
 * The operations of the main window's task manager as a view sees them: it looks at them twice a
 * second on the UI thread, while its views live, and tells its listeners what was added, changed or removed, and the
 * notifier which operations ended.
 */
public class OperationsSource {
    private final Consumer<ProgressTask> onFinished;
    private final List<TaskListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<ProgressTask, String> seen = new HashMap<>();

    public OperationsSource(Consumer<ProgressTask> onFinished) {
        this.onFinished = onFinished;
        Display.getDefault().asyncExec(this::poll);
    }

    private TaskManager manager() {
        return AppWindow.getInstance().getTaskManager();
    }

    private void poll() {
        if (listeners.stream().anyMatch(Control.class::isInstance)
                && listeners.stream().filter(Control.class::isInstance).allMatch(l -> ((Control) l).isDisposed())) return;
        List<ProgressTask> tasks = getTasks();
        for (ProgressTask task : new ArrayList<>(seen.keySet())) {
            if (!tasks.contains(task)) {
                seen.remove(task);
                listeners.forEach(l -> l.onTaskRemoved(task));
            }
        }
        for (ProgressTask task : tasks) {
            String snapshot = task.getState() + task.getTitle() + task.getLog().size();
            String before = seen.put(task, snapshot);
            if (before == null) {
                listeners.forEach(l -> l.onTaskAdded(task));
            } else if (!before.equals(snapshot)) {
                listeners.forEach(l -> l.onTaskUpdated(task));
                if (before.startsWith(TaskState.RUNNING.name()) && task.isFinished()) onFinished.accept(task);
            }
        }
        Display.getDefault().timerExec(500, this::poll);
    }

    /** The operations shown to the user, newest first. */
    public List<ProgressTask> getTasks() {
        // The sidebar is built inside the main window's constructor, before the window is registered.
        if (AppWindow.getInstance() == null) return new ArrayList<>();
        List<ProgressTask> tasks = new ArrayList<>(manager().getTasks());
        tasks.removeIf(t -> !t.isUserVisible());
        return tasks;
    }

    public void addListener(TaskListener listener) {
        listeners.add(listener);
    }

    public void cancel(ProgressTask task) {
        task.cancel();
    }

    public void remove(ProgressTask task) {
        manager().removeTask(task);
    }

    /** Notifies the listeners that the selection of the view was cleared. */
    public void clearSelection() {
        listeners.forEach(TaskListener::onClearSelection);
    }
}
