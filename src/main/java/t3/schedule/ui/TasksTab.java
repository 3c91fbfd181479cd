/*
 * Shows the saved tasks in a TreePanel next to a pane with the details and run history of the
 * selection. Every tool bar action reads the current tree selection and passes its work to the
 * TaskRepository singleton. showSelected rebuilds the right pane from scratch. It runs when the
 * tab is made, after a run or a schedule, and through the callback given to the tree. The tab is
 * not persistent; its state carries only its type name.
 */
package t3.schedule.ui;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import app.schedule.ImageFactory;
import app.schedule.SavedItem;
import app.schedule.TaskFolder;
import app.schedule.TaskRepository;
import app.schedule.TreePanel;
import t3.schedule.RemoveShortcutListener;
import t3.schedule.TaskRunHistory;
import t3.schedule.gui.ToolBarMouseListener;
import t3.schedule.support.JobAction;
import t3.schedule.support.UnitCountCheck;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.TabContent;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.properties.AbstractPropertyBag;
import t3.utils.state.PropertyBag;

/**
 * The task manager: the saved tasks in their folders, running, opening and scheduling them, and
 * the runs of the selected task.
 */
public class TasksTab extends TabContent implements ToolBarMouseListener {
    private final TreePanel tree;
    private final Label details;
    private final Table history;

    /**
     * Private; instances come from create.
     */
    private TasksTab(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.create().build());
        ToolBar toolBar = WidgetFactory.TOOLBAR.create(this);
        item(toolBar, "Run", IconName.Run, this::run);
        // Opening queues each selected item on the main window's tabs, folders included.
        item(toolBar, "Open", IconName.OpenTask, () -> selected().forEach(i -> i.addToQueue(AppWindow.getInstance().getTabs())));
        item(toolBar, "Schedule...", IconName.Tasks, this::schedule);
        // Scheduling with a null trigger removes the item's schedule.
        item(toolBar, "Remove schedule", IconName.Remove, () -> selected().forEach(i -> TaskRepository.getInstance().schedule(i, null)));
        item(toolBar, "New folder", IconName.NewBookmarkFolder, this::newFolder);
        item(toolBar, "Rename", IconName.Edit, this::rename);
        item(toolBar, "Delete", IconName.Delete, this::delete);
        SashForm sash = new SashForm(this, SWT.HORIZONTAL);
        sash.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        // The tree gets the same queueing as Open for the items it hands back, and showSelected so
        // it can refresh the right pane.
        tree = new TreePanel(sash, true, ImageFactory.create(0, 0, 0), items -> items.forEach(i -> i.addToQueue(AppWindow.getInstance().getTabs())),
                this::showSelected, false);
        Composite right = new Composite(sash, SWT.NONE);
        right.setLayout(LayoutBuilder.create().build());
        details = new Label(right, SWT.WRAP);
        details.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        history = new Table(right, SWT.BORDER | SWT.FULL_SELECTION);
        history.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        history.setHeaderVisible(true);
        // Three columns, each at a width of 180 passed through WidgetUtils.scale.
        for (String title : new String[] {"Run", "Started by", "Result"}) {
            TableColumn column = new TableColumn(history, SWT.NONE);
            column.setText(title);
            column.setWidth(WidgetUtils.scale(180));
        }
        sash.setWeights(new int[] {1, 1});
        // Called once at the end so the empty-selection prompt appears before anything is chosen.
        showSelected();
    }

    public static TasksTab create(DockTabFolder folder) {
        return new TasksTab(folder);
    }

    @Override
    public void showExport() {
        AppWindow.showExportDialog(getShell());
    }

    private static void item(ToolBar toolBar, String text, IconName icon, Runnable action) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setText(text);
        item.setImage(IconLoader.load(icon));
        item.addListener(SWT.Selection, e -> action.run());
    }

    private List<SavedItem> selected() {
        return tree.getSelection();
    }

    private void showSelected() {
        // Rows are cleared first, so each call rebuilds the table instead of adding to it.
        history.removeAll();
        List<SavedItem> items = selected();
        if (items.size() != 1) {
            // With no selection the prompt shows; with 3 items the label reads "3 items selected"
            // and the table stays empty.
            details.setText(items.isEmpty() ? "Select a task to see its details and runs." : items.size() + " items selected");
        } else {
            SavedItem item = items.get(0);
            details.setText(item.getName() + "\n" + item.getDescription() + "\nSchedule: "
                    + (item.getTrigger() == null ? "none" : item.getTrigger() + " (minute hour day-of-week)"));
            // Each run is a map of fields; "time" and "end" are read as milliseconds and
            // "scheduled" as a Boolean.
            for (Map<String, Object> run : TaskRunHistory.INSTANCE.getRuns(item.getId())) {
                TableItem row = new TableItem(history, SWT.NONE);
                // The result column prefers an error ("Failed: ..."), then "Started" while "end"
                // is absent, else the outcome with its end time, such as "OK (03:00:12)".
                row.setText(new String[] {DateFormat.getDateTimeInstance().format(new Date((Long) run.get("time"))),
                        (Boolean) run.get("scheduled") ? "Schedule" : "User",
                        run.get("error") != null ? "Failed: " + run.get("error") : run.get("end") == null ? "Started"
                                : run.get("outcome") + " (" + DateFormat.getTimeInstance().format(new Date((Long) run.get("end"))) + ")"});
            }
        }
        // Re-lays out the whole subtree because the wrapped details label may change its height.
        layout(true, true);
    }

    private void run() {
        for (SavedItem item : selected()) {
            // Folders are skipped, and each task must allow running and pass its own confirmation;
            // declining one does not stop the others.
            if (!item.isFolder() && item.canExecute() && item.confirmExecution(getShell())) {
                TaskRepository.getInstance().execute(item, false);
            }
        }
        // Refreshes so the new runs can appear in the history.
        showSelected();
    }

    private void schedule() {
        List<SavedItem> items = selected();
        // Scheduling needs exactly one selected task; a folder or a multiple selection does
        // nothing.
        if (items.size() != 1 || items.get(0).isFolder()) return;
        SavedItem item = items.get(0);
        InputDialog dialog = new InputDialog(getShell(), "Schedule Task",
                "Run '" + item.getName() + "' at: minute hour day-of-week (cron notation, days 1-7 from Monday), e.g. 0 3 1-5",
                item.getTrigger() == null ? "0 3 *" : item.getTrigger().toString(), text -> {
                    // Parsing the text doubles as validation: success returns null to enable OK,
                    // and an IllegalArgumentException's message is shown as the error.
                    try {
                        new RemoveShortcutListener(text);
                        return null;
                    } catch (IllegalArgumentException e) {
                        return e.getMessage();
                    }
                });
        // Three gates in order, each stopping the chain: the dialog, the item's own confirmation,
        // then the unit check for one unit.
        if (dialog.open() == Window.OK && item.confirmScheduling(getShell()) && UnitCountCheck.confirm(getShell(), 1, JobAction.JOB_SCHEDULING)) {
            // The text is parsed again, as the validator's object is not kept; start is called
            // after each new schedule.
            TaskRepository.getInstance().schedule(item, new RemoveShortcutListener(dialog.getValue()));
            TaskRepository.getInstance().start();
            showSelected();
        }
    }

    private void newFolder() {
        InputDialog dialog = new InputDialog(getShell(), "New Folder", "Folder name:", "", t -> t.isBlank() ? "Enter a name" : null);
        if (dialog.open() != Window.OK) return;
        TaskFolder folder = new TaskFolder(dialog.getValue().trim());
        List<SavedItem> items = selected();
        // The folder's place follows the first selected item: nothing selected puts it at the top,
        // a folder takes it inside, and a task makes it that task's sibling.
        UUID parent = items.isEmpty() ? null : items.get(0).isFolder() ? items.get(0).getId() : items.get(0).getParentId();
        folder.setParentId(parent);
        TaskRepository.getInstance().save(folder);
    }

    private void rename() {
        List<SavedItem> items = selected();
        // Renaming needs exactly one selected item.
        if (items.size() != 1) return;
        SavedItem item = items.get(0);
        InputDialog dialog = new InputDialog(getShell(), "Rename", "Name:", item.getName(), t -> t.isBlank() ? "Enter a name" : null);
        if (dialog.open() == Window.OK) {
            item.setName(dialog.getValue().trim());
            TaskRepository.getInstance().save(item);
        }
    }

    private void delete() {
        List<SavedItem> items = selected();
        // The count counts each selected item once, so a folder counts as one even with contents.
        if (!items.isEmpty() && MessageDialogs.confirm(getShell(), "Delete", "Delete the " + items.size() + " selected items (with the contents of folders)?")) {
            items.forEach(TaskRepository.getInstance()::remove);
        }
    }

    @Override
    public boolean isPersistent() {
        // Not restored with the layout; getState gives only the type name.
        return false;
    }

    @Override
    public PropertyBag getState() {
        return new AbstractPropertyBag() {
            @Override
            public String getType() {
                return "TasksTab";
            }
        };
    }
}
