/*
 * Shows the user-visible operations of an OperationsSource in a single-selection table, each as
 * its title plus a state suffix. The view registers itself as the source's listener, and every
 * added, updated or removed event rebuilds the whole table from source.getTasks(). Actions queued
 * with runWhenIdle run on each refresh that finds no running operation.
 */
package t3.utils.operations.view;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.operations.OperationsSource;
import t3.utils.operations.TaskListener;
import t3.utils.tasks.ProgressTask;
import t3.utils.tasks.TaskState;
import t3.utils.tasks.view.LogPanel;

/**
 * The list of operations: title and state of each, newest first.
 */
public class OperationsView extends Composite implements TaskListener {
    private final OperationsSource source;
    private final TableViewer viewer;
    /**
     * Never removed; they run on every refresh while all operations are finished, not only at the
     * change to idle.
     */
    private final List<Runnable> idleActions = new ArrayList<>();

    protected OperationsView(Composite parent, OperationsSource source) {
        super(parent, SWT.NONE);
        this.source = source;
        setLayout(LayoutBuilder.fillDefaults().build());
        viewer = new TableViewer(this, SWT.FULL_SELECTION | SWT.SINGLE | SWT.V_SCROLL);
        viewer.getTable().setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                ProgressTask task = (ProgressTask) element;
                // RUNNING shows the bare title, FINISHED adds " - done" and any other state adds "
                // - failed"; e.g. a finished Export reads "Export - done".
                return task.getTitle() + (task.getState() == TaskState.RUNNING ? "" : task.getState() == TaskState.FINISHED ? " - done" : " - failed");
            }
        });
        // Filled once here; later changes arrive through the listener registered next, which the
        // source calls from its poll on the UI thread.
        viewer.setInput(source.getTasks());
        source.addListener(this);
    }

    public void addListener(ISelectionChangedListener listener) {
        viewer.addSelectionChangedListener(listener);
    }

    public void addListener(SelectionListener listener) {
        viewer.getTable().addSelectionListener(listener);
    }

    /** The selected operation, or null. */
    public ProgressTask getSelection() {
        // Null when nothing is selected; the SINGLE style keeps the selection to at most one
        // element.
        return (ProgressTask) viewer.getStructuredSelection().getFirstElement();
    }

    public ProgressTask getSelectionOrNull() {
        return getSelection();
    }

    public boolean isEmpty() {
        return source.getTasks().isEmpty();
    }

    /** Removes the finished operations. */
    public void clear() {
        // Removes through the source, that is from the task manager; refresh runs at once instead
        // of waiting for the next poll, then the source's listeners are told the selection was
        // cleared.
        source.getTasks().stream().filter(ProgressTask::isFinished).forEach(source::remove);
        refresh();
        source.clearSelection();
    }

    public void remove(ProgressTask task) {
        source.remove(task);
    }

    public void refresh() {
        // The source can still call a disposed view while other views keep its poll alive.
        if (isDisposed()) return;
        viewer.setInput(source.getTasks());
        // allMatch is true for an empty list, so the idle actions also run when no operations are
        // left.
        if (source.getTasks().stream().allMatch(ProgressTask::isFinished)) idleActions.forEach(Runnable::run);
    }

    /** Runs the action each time no operation is running any more. */
    public void runWhenIdle(Runnable action) {
        idleActions.add(action);
    }

    public void showLog(ProgressTask task) {
        new Dialog(getShell()) {
            @Override
            protected void configureShell(Shell shell) {
                super.configureShell(shell);
                shell.setText(task.getTitle());
            }

            @Override
            protected Control createDialogArea(Composite parent) {
                LogPanel log = new LogPanel((Composite) super.createDialogArea(parent), task);
                // The log area grabs the free space and asks for 500 by 300, scaled by
                // WidgetUtils.scale.
                log.setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(WidgetUtils.scale(500), WidgetUtils.scale(300)).build());
                return log;
            }
        }.open();
    }

    /**
     * All three events ignore the task and rebuild the table from the source.
     */
    @Override
    public void onTaskAdded(ProgressTask task) {
        refresh();
    }

    @Override
    public void onTaskUpdated(ProgressTask task) {
        refresh();
    }

    @Override
    public void onTaskRemoved(ProgressTask task) {
        refresh();
    }
}
