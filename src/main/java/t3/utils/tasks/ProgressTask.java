/*
 * Tracks one long-running operation. A Builder collects the title, prefix, options, description
 * lines and callbacks; build registers the task among its parent's children, and start also lists
 * it in the TaskManager. The state stays RUNNING until the first call to finish or fail moves it
 * to FINISHED or FAILED under the task's lock; later calls do nothing. After that move, outside
 * the lock, the matching callback runs, then the end actions, then a parent that counts finished
 * children recomputes its progress. Most mutable state is read and written under the task's own
 * monitor, and a parent's monitor guards its children list.
 */
package t3.utils.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import t3.utils.tasks.view.TaskManager;

/**
 * A long-running operation shown to the user: title, description, progress, log and state. It runs
 * until it finishes or fails, then calls its success or failure callback and tells its parent.
 */
public class ProgressTask {

    private final UUID id = UUID.randomUUID();
    /**
     * Null for a top-level task. A parent gets this task in its children list and, with
     * PROGRESS_AS_NUM_OF_FINISHED_CHILDREN, has its progress recomputed when this task ends.
     */
    private final ProgressTask parent;
    private final List<ProgressTask> children = new ArrayList<>();
    /**
     * This is the builder's own EnumSet, not a copy; setIndeterminate adds to it later.
     */
    private final Set<TaskOption> options;
    private final List<String> description = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    /**
     * Filled only while the task runs, and run once, in the order added, when it ends.
     */
    private final List<Runnable> endActions = new CopyOnWriteArrayList<>();
    private final List<Object> operations = new ArrayList<>();
    private final Function<String, Void> onSuccess;
    private final Consumer<Throwable> onFailure;
    private final String prefix;
    private String title;
    private int done;
    private int total;
    private TaskState state = TaskState.RUNNING;
    private Path path;

    private ProgressTask(Builder b) {
        parent = b.parent;
        options = b.options;
        onSuccess = b.onSuccess;
        onFailure = b.onFailure;
        prefix = b.prefix;
        title = b.title;
        for (StyledString line : b.description) {
            description.add(line.getString());
        }
        // Registration happens here, so build alone already makes the task a child.
        if (parent != null) {
            synchronized (parent) {
                addInOrder(parent.children, this);
            }
        }
    }

    /** Adds a task to the top of the list, or to its end with ADD_PROGRESS_AT_END. */
    public static void addInOrder(List<ProgressTask> tasks, ProgressTask task) {
        // Index 0 puts the task first. With ADD_PROGRESS_AT_END it goes at size(), for example
        // after the three already listed.
        tasks.add(task.hasOption(TaskOption.ADD_PROGRESS_AT_END) ? tasks.size() : 0, task);
    }

    private boolean hasOption(TaskOption option) {
        return options.contains(option);
    }

    /** The task's progress can't be measured from now on. */
    public synchronized void setIndeterminate() {
        // This also drops the done/total counter from getTitle.
        options.add(TaskOption.INDETERMINATE_PROGRESS);
    }

    public synchronized void setProgress(int done, int total) {
        this.done = done;
        this.total = total;
    }

    /**
     * Attaching any object makes the task abortable, but cancel only stops the ones that are
     * Futures.
     */
    public void addOperation(Object operation) {
        synchronized (this) {
            operations.add(operation);
        }
    }

    public void complete() {
        finish(null, null);
    }

    public void finish(String newTitle, String message) {
        synchronized (this) {
            // Only the first end counts: a later finish or fail, including a finish after cancel,
            // returns here without running the callbacks again.
            if (state != TaskState.RUNNING) {
                return;
            }
            state = TaskState.FINISHED;
            // Shows full progress; for example, 4/10 becomes 10/10.
            done = total;
            if (newTitle != null) {
                title = newTitle;
            }
            if (message != null) {
                log.add(message);
            }
        }
        // The callback, end actions and parent update all run outside this task's lock.
        if (onSuccess != null) {
            onSuccess.apply(message);
        }
        ended();
    }

    public void fail(String message, Throwable error) {
        synchronized (this) {
            if (state != TaskState.RUNNING) {
                return;
            }
            state = TaskState.FAILED;
            // The log line joins both texts; for example, cancel logs "Cancelled by the user:
            // Cancelled".
            log.add(message + ": " + error.getMessage());
        }
        Logger.error(error, message);
        if (onFailure != null) {
            onFailure.accept(error);
        }
        ended();
    }

    /** Runs the action once the task has finished or failed; at once when it already has. */
    public void whenEnded(Runnable action) {
        synchronized (this) {
            // finish and fail change the state under this same lock, so an action is either queued
            // before the change and run by ended, or run here at once.
            if (state == TaskState.RUNNING) {
                endActions.add(action);
                return;
            }
        }
        action.run();
    }

    private void ended() {
        endActions.forEach(Runnable::run);
        if (parent != null && parent.hasOption(TaskOption.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN)) {
            synchronized (parent) {
                // Counts every child that is no longer RUNNING, whether it finished or failed. For
                // example, 2 of 3 ended sets the parent to 2/3.
                int finished = (int) parent.children.stream().filter(c -> c.getState() != TaskState.RUNNING).count();
                parent.setProgress(finished, parent.children.size());
            }
        }
    }

    public synchronized TaskState getState() {
        return state;
    }

    public boolean isFinished() {
        return getState() != TaskState.RUNNING;
    }

    public UUID getId() {
        return id;
    }

    /** The file or folder the task writes, or null. */
    public synchronized Path getPath() {
        return path;
    }

    public synchronized void setPath(Path path) {
        this.path = path;
    }

    /** Stops the attached operations that can be stopped and ends the task as failed. */
    public void cancel() {
        synchronized (this) {
            // cancel(true) may interrupt running work. The fail below ends the task even when no
            // Future is attached.
            operations.stream().filter(Future.class::isInstance).forEach(o -> ((Future<?>) o).cancel(true));
        }
        fail("Cancelled by the user", new CancellationException("Cancelled"));
    }

    /** Only top-level tasks are listed to the user; child tasks show through their parent. */
    public boolean isUserVisible() {
        return parent == null;
    }

    /** A task can be aborted when an operation is attached to it. */
    public synchronized boolean isAbortable() {
        return !operations.isEmpty();
    }

    public synchronized String getTitle() {
        // The counter needs PROGRESS_IN_TITLE, no indeterminate progress and a positive total.
        // Nothing is inserted between the parts, so prefix "Copy ", title "docs " and 3 of 10 give
        // "Copy docs 3/10".
        boolean counted = hasOption(TaskOption.PROGRESS_IN_TITLE) && !hasOption(TaskOption.INDETERMINATE_PROGRESS) && total > 0;
        return prefix + title + (counted ? done + "/" + total : "");
    }

    public List<String> getDescription() {
        return description;
    }

    public synchronized List<String> getLog() {
        // Returns a copy, so callers can read it while the task keeps logging.
        return new ArrayList<>(log);
    }

    @Override
    public String toString() {
        return getTitle();
    }

    /** Collects a task's settings; TaskRunner hands these out. */
    public static class Builder {

        /**
         * Only start uses this; build leaves the task out of the manager.
         */
        private final TaskManager manager;
        private ProgressTask parent;
        private String prefix = "";
        private String title = "";
        private final Set<TaskOption> options = EnumSet.noneOf(TaskOption.class);
        private final List<StyledString> description = new ArrayList<>();
        private Function<String, Void> onSuccess;
        private Consumer<Throwable> onFailure;

        Builder(TaskManager manager) {
            this.manager = manager;
        }

        public Builder parent(ProgressTask parent) {
            this.parent = parent;
            return this;
        }

        public Builder titlePrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder title(StyledString title) {
            return title(title.getString());
        }

        public Builder withOptions(TaskOption... options) {
            this.options.addAll(Arrays.asList(options));
            return this;
        }

        public Builder withDescription(StyledString... lines) {
            description.addAll(Arrays.asList(lines));
            return this;
        }

        public Builder onSuccess(Function<String, Void> onSuccess) {
            this.onSuccess = onSuccess;
            return this;
        }

        public Builder onFailure(Consumer<Throwable> onFailure) {
            this.onFailure = onFailure;
            return this;
        }

        public ProgressTask build() {
            // This still registers the task with its parent, because the constructor does that.
            return new ProgressTask(this);
        }

        /** Builds the task and lists it in the task manager. */
        public ProgressTask start() {
            ProgressTask task = build();
            // The task goes first in the manager's list unless it has ADD_PROGRESS_AT_END.
            manager.addTask(task);
            return task;
        }
    }
}
