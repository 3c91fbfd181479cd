/*
 * Saves and runs a job tab's work as a saved task, driven by the settings of a TaskBuilder. The
 * identity, name and shell are copied at construction and then change as saves happen or the tab
 * moves. Every callback is looked up in the builder at the moment it is needed. Saving goes
 * through one path: the save check, then confirming problems, then the factory, then the
 * repository, then onSaved. Running shows problems first and otherwise asks the check before the
 * action.
 */
package t3.schedule.ui;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.TabManager;
import app.schedule.SavedItem;
import app.schedule.TaskRepository;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * The task header of a job tab: the saved task the tab shows, and saving and running the tab's job
 * as that task.
 */
public class TaskPanel {
    /**
     * Kept whole so that callbacks are read at each action, not frozen when the panel is built.
     */
    private final TaskBuilder<?, ?> spec;
    /**
     * Null until the first successful store; after that each plain save reuses it.
     */
    private UUID id;
    private UUID parentId;
    private String name;
    private Shell shell;

    protected TaskPanel(TaskBuilder<?, ?> spec) {
        this.spec = spec;
        // Only these four values are copied; later builder calls do not change them.
        id = spec.id;
        parentId = spec.parentId;
        name = spec.name;
        shell = spec.shell;
    }

    public UUID getTaskId() { return id; }
    public UUID getId() { return id; }
    public String getTaskName() { return name; }
    public String getName() { return name; }
    public void setTaskName(String name) { this.name = name; }
    public void setJobName(String name) { setTaskName(name); }

    /** The shell for the dialogs, changed when the tab moves to another window. */
    public void setShell(Shell shell) { this.shell = shell; }
    /**
     * These aliases only replace the dialog shell; nothing is saved or shown.
     */
    public void promptSave(Shell shell) { setShell(shell); }
    public void refreshFor(Shell shell) { setShell(shell); }
    public void attachTo(Shell shell) { setShell(shell); }

    public boolean isDirty() {
        // Without a dirty supplier the tab is always treated as unchanged.
        return spec.dirty != null && spec.dirty.getAsBoolean();
    }

    /** Saves under the task's name, or asks for one first; false when nothing was saved. */
    public boolean save() {
        // Both a name and an id are needed for a plain save; a tab named "Nightly" with no id goes
        // to saveAs, which suggests "Nightly (copy)".
        return name == null || id == null ? saveAs() : store(name, false);
    }

    public boolean saveAs() {
        String newName = askName(name == null ? "" : name + " (copy)");
        // Cancelling the name dialog returns false before any check or factory runs.
        return newName != null && store(newName, true);
    }

    /** Saves the selected units as a new task. */
    public boolean saveSelected() {
        // Saves directly, without the save check, the problem confirmation or onSaved that store
        // uses, and leaves this panel's id and name unchanged.
        String newName = askName("");
        if (newName == null) return false;
        SavedItem item = spec.duplicator.apply(newName);
        TaskRepository.getInstance().save(item);
        return true;
    }

    /**
     * Package-private; ToolBarPanel uses it to decide whether to offer the selected-units menu
     * entry.
     */
    boolean canSaveSelected() {
        return spec.duplicator != null;
    }

    private String askName(String initial) {
        // The validator keeps OK disabled while the text is blank; the returned name is trimmed,
        // and null means cancelled.
        InputDialog dialog = new InputDialog(shell, "Save Task", "Task name:", initial,
                text -> text.isBlank() ? "Enter a name for the task" : null);
        return dialog.open() == Window.OK ? dialog.getValue().trim() : null;
    }

    private boolean store(String taskName, boolean asNew) {
        // Order matters: a refused save check skips the problem dialog, and a declined problem
        // dialog skips the factory, so nothing is built or stored.
        if (spec.saveCheck != null && !spec.saveCheck.getAsBoolean()) return false;
        List problems = list(spec.saveProblems);
        if (!problems.isEmpty() && !MessageDialogs.confirm(shell, "Save Task", join(problems) + "\n\nSave the task anyway?")) return false;
        SavedItem item = spec.factory.apply(taskName, asNew);
        // A plain save gives the new item the tab's existing id; a save as keeps whatever id the
        // factory gave it.
        if (!asNew && id != null) item.setId(id);
        item.setParentId(parentId);
        TaskRepository.getInstance().save(item);
        // Adopting the saved item's id means that after a save as, later plain saves go to the
        // copy.
        id = item.getId();
        name = taskName;
        // Runs after id and name are updated, so the callback sees the panel in its saved state.
        if (spec.onSaved != null) ((Consumer) spec.onSaved).accept(item);
        return true;
    }

    public void run() {
        run(spec.runProblems, spec.runCheck, spec.onRun);
    }

    /** Runs the selected units; only tabs with a selected-units run have one. */
    public void runSelected() {
        run(spec.runSelectedProblems, spec.runSelectedCheck, spec.onRunSelected);
    }

    /**
     * Problems take priority: if any exist, only the error shows, and neither the check nor the
     * action runs; with no action the check is not asked either.
     */
    private void run(Supplier<List> problems, BooleanSupplier check, Runnable action) {
        List found = list(problems);
        if (!found.isEmpty()) {
            MessageDialogs.showError(shell, "Cannot Run Task", join(found));
        } else if (action != null && (check == null || check.getAsBoolean())) {
            action.run();
        }
    }

    /** Opens a saved task of the tab's type; an empty, unchanged tab gives way to it. */
    public void openSaved() {
        SavedItem item = LoadTaskDialog.choose(shell, spec.type);
        // A null choice ends here without opening anything.
        if (item == null) return;
        // Opens in the tab folder that owns this tab when a TabHolder is set, otherwise in the
        // main window's tabs, at index -1.
        TabManager.getInstance().openTab(spec.tabHolder != null ? spec.tabHolder.getTab().getTabFolder().getOwner()
                : AppWindow.getInstance().getTabs(), -1, item);
        // The tab closes itself, forced, only when it was never saved, is unchanged and has a
        // close handler.
        if (id == null && !isDirty() && spec.onClose != null) spec.onClose.apply(true);
    }

    public boolean loadFromFile() {
        // Without a loader, nothing is loaded and the result is false.
        return spec.loadFile != null && spec.loadFile.getAsBoolean();
    }

    public void saveToFile() {
        spec.saveFile.run();
    }

    boolean hasFileActions() {
        // Both file callbacks are needed for ToolBarPanel to show the two file entries.
        return spec.loadFile != null && spec.saveFile != null;
    }

    private static List list(Supplier<List> supplier) {
        // An unset supplier gives an empty list, which counts as no problems.
        return supplier == null ? List.of() : supplier.get();
    }

    private static String join(List problems) {
        // Puts one problem on each line; String.valueOf turns any element, even null, into text.
        return (String) problems.stream().map(String::valueOf).collect(Collectors.joining("\n"));
    }
}
