/*
 * Shows background operations in a table inside a sidebar panel, with toolbar buttons for the
 * selected task: cancel, show log, open its file location and remove it, plus clear-finished and
 * pop-out. createOperationsView builds an OperationsSource that forwards task ids to the app
 * controller, wraps it in an OperationsTable and subscribes the table to it. initContent adds
 * listeners that turn buttons on or off: table selection sets the per-task buttons, added tasks
 * enable clear, and a cleared selection disables all five. Toolbar handlers read operationsView
 * and operationsSource, and the listeners read the tool item fields, so both addToolItems and
 * initContent must have run before the user interacts.
 */
package t3.eldanex.gui.resources;

import java.util.Optional;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.utils.Platform;
import t3.utils.docking.FileRevealer;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeColors;
import t3.utils.operations.OperationsSource;
import t3.utils.tasks.ProgressTask;
import t3.utils.operations.TaskListener;
import t3.utils.operations.view.OperationsTable;

public class OperationsPane extends SidebarPanel {

	/**
	 * Created in addToolItems; cancel, show log, open and remove start disabled and are switched
	 * by selection listeners.
	 */
	ToolItem cancelItem;
	ToolItem showLogItem;
	ToolItem openItem;
	ToolItem removeItem;
	ToolItem clearItem;
	private ToolItem popOutItem;

	/**
	 * Created together in createOperationsView and replaced whenever setVisible finds the table
	 * disposed.
	 */
	OperationsSource operationsSource;
	OperationsTable operationsView;

	private boolean selectionEnabled;

	public OperationsPane(Composite parent, int style, AppWindow appWindow) {
		super(parent, style, appWindow);
	}

	@Override
	public String getTitle() {
		return "Operations";
	}

	@Override
	public void addToolItems() {
		cancelItem = new ToolItem(toolBar, SWT.PUSH);
		cancelItem.setToolTipText("Cancel operation");
		cancelItem.setImage(IconLoader.load(IconName.Cancel));
		cancelItem.setEnabled(false);

		cancelItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// With no selection the Optional is empty and the click does nothing; cancelling
				// goes through the source, not the table.
				selectedOperation().ifPresent(task -> operationsSource.cancel(task));
			}
		});

		showLogItem = new ToolItem(toolBar, SWT.PUSH);
		showLogItem.setToolTipText("Show status log");
		showLogItem.setEnabled(false);
		showLogItem.setImage(IconLoader.load(IconName.ShowStatusLog));

		showLogItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedOperation().ifPresent(task -> operationsView.showLog(task));
			}
		});

		openItem = new ToolItem(toolBar, SWT.PUSH);
		// Only the tooltip depends on the platform; the action always goes through
		// FileRevealer.reveal.
		openItem.setToolTipText(Platform.isMac() ? "Reveal in Finder" : "Open in File Explorer");
		openItem.setEnabled(false);
		openItem.setImage(IconLoader.load(IconName.FilePicker));

		openItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectedOperation().ifPresent(task -> {
					// Tasks without a path are skipped. Any exception from revealing is logged as
					// a warning instead of reaching the SWT event loop.
					if (task.getPath() != null) {
						try {
							FileRevealer.reveal(task.getPath());
						} catch (Exception ex) {
							Logger.warn(ex);
						}
					}
				});
			}
		});

		removeItem = new ToolItem(toolBar, SWT.PUSH);
		removeItem.setToolTipText("Remove one finished operation");
		removeItem.setEnabled(false);
		removeItem.setImage(IconLoader.load(IconName.Broom));

		clearItem = new ToolItem(toolBar, SWT.PUSH);
		clearItem.setToolTipText("Remove all finished operations");
		// operationsView is still null if tool items are added before initContent, and clear then
		// starts disabled. Otherwise it starts enabled only when the table reports it is not
		// empty.
		clearItem.setEnabled(getOperationsView() != null && !getOperationsView().isEmpty());
		clearItem.setImage(IconLoader.load(IconName.BroomMultiple));

		clearItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				operationsView.clear();
			}
		});

		popOutItem = new ToolItem(toolBar, SWT.PUSH);
		popOutItem.setToolTipText("Pop out into full tab");
		popOutItem.setImage(IconLoader.load(IconName.OpenInTab));

		popOutItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Lays out the navigator and all its descendants, flushing cached sizes, before
				// the operations view is detached into a tab.
				AppWindow.getInstance().getNavigator().layout(true, true);
				AppWindow.getInstance().getNavigator().detachOperations();
			}
		});

		removeItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only finished tasks are removed; clicking with a running task selected does
				// nothing. After a removal the table is refreshed and the four per-task buttons
				// are disabled, because the removed task can no longer be acted on.
				selectedOperationOrNull().ifPresent(task -> {
					if (task.isFinished()) {
						operationsView.remove(task);
						operationsView.refresh();
						disableButtons();
					}
				});
			}

			// Leaves clear enabled, since other finished tasks may remain.
			private void disableButtons() {
				cancelItem.setEnabled(false);
				showLogItem.setEnabled(false);
				openItem.setEnabled(false);
				removeItem.setEnabled(false);
			}
		});
	}

	@Override
	public void initContent() {
		// Must come first: the listeners below use both operationsView and operationsSource, which
		// this call assigns.
		createOperationsView(getContent());

		// Deferred theming: the header, content and toolbar get the theme background. The table
		// gets primary-background, or the system widget colour when the theme has none.
		operationsView.getDisplay().asyncExec(() -> {
			WidgetUtils.applyTheme(header, ThemeColors.backgroundColor());
			WidgetUtils.applyTheme(getContent(), ThemeColors.backgroundColor());
			WidgetUtils.applyTheme(toolBar, ThemeColors.backgroundColor());
			Color background = Theme.getColor("primary-background", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			WidgetUtils.applyTheme(operationsView, background);
		});

		operationsView.addListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Selection events can arrive after the toolbar items are gone. SWT throws on
				// setEnabled for a disposed widget, so the handler returns early instead.
				if (WidgetUtils.anyDisposed(openItem, showLogItem, cancelItem, removeItem)) {
					return;
				}
				// Example: a running task with a path and an empty log enables open and cancel,
				// leaves show log disabled and enables remove. The remove handler itself then
				// ignores the task until it is finished.
				selectedOperation().ifPresent(task -> {
					openItem.setEnabled(task.getPath() != null);
					showLogItem.setEnabled(!task.getLog().isEmpty());
					cancelItem.setEnabled(!task.isFinished());
					removeItem.setEnabled(true);
				});
			}
		});

		getOperationsSource().addListener(new TaskListener() {
			@Override
			public void onTaskAdded(ProgressTask task) {
				if (WidgetUtils.isDisposed(clearItem)) return;
				// The disposal check runs on the calling thread, but setEnabled is queued to the
				// UI thread, so it applies there whichever thread adds the task.
				WidgetUtils.asyncExec(() -> {
					clearItem.setEnabled(true);
				});
			}

			@Override
			public void onTaskUpdated(ProgressTask task) {
			}

			@Override
			public void onTaskRemoved(ProgressTask task) {
			}

			@Override
			public void onClearSelection() {
				// Unlike onTaskAdded, this calls setEnabled directly, so it must be invoked on the
				// UI thread. It disables all five buttons, including clear.
				if (WidgetUtils.anyDisposed(removeItem, clearItem, openItem, showLogItem, cancelItem)) return;
				removeItem.setEnabled(false);
				clearItem.setEnabled(false);
				openItem.setEnabled(false);
				showLogItem.setEnabled(false);
				cancelItem.setEnabled(false);
			}
		});

		operationsView.runWhenIdle(
			() -> {
				// The runWhenIdle callback only disables cancel; it is skipped if the item is
				// already disposed, and the change is queued to the UI thread.
				if (WidgetUtils.isDisposed(cancelItem)) return;
				WidgetUtils.asyncExec(() -> {
					cancelItem.setEnabled(false);
				});
			}
		);
	}

	public OperationsTable createOperationsView(Composite parent) {
		// create the operations list
		operationsSource = new OperationsSource(task -> {
			// The callback given to the source passes a task's id to the controller's notifyTask.
			AppWindow.getInstance().getController().notifyTask(task.getId());
		});

		operationsSource.addListener(new TaskListener() {
			@Override
			public void onTaskAdded(ProgressTask task) {
				runOnUiThread();
			}

			@Override
			public void onTaskUpdated(ProgressTask task) {
				runOnUiThread();
			}

			@Override
			public void onTaskRemoved(ProgressTask task) {
				runOnUiThread();
			}

			private void runOnUiThread() {
				WidgetUtils.asyncExec(() -> {
				});
			}
		});

		operationsView = new OperationsTable(parent, operationsSource);
		operationsView.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
		// Subscribing the table to the source makes it receive the same added, updated and removed
		// events as the listener above.
		operationsSource.addListener(operationsView);

		// The cast selects the ISelectionChangedListener overload of addListener. When the
		// selection becomes null, the four per-task buttons are disabled and clear is left as it
		// is.
		operationsView.addListener((ISelectionChangedListener) selection -> {
			if (operationsView.getSelection() == null) {
				cancelItem.setEnabled(false);
				showLogItem.setEnabled(false);
				openItem.setEnabled(false);
				removeItem.setEnabled(false);
			}
		});

		return operationsView;
	}

	public Optional<ProgressTask> selectedOperation() {
		// No selection gives an empty Optional rather than null.
		return Optional.ofNullable(operationsView.getSelection());
	}

	public Optional<ProgressTask> selectedOperationOrNull() {
		// Same wrapping over getSelectionOrNull; in this class only the remove handler uses it.
		return Optional.ofNullable(operationsView.getSelectionOrNull());
	}

	public OperationsSource getOperationsSource() {
		return operationsSource;
	}

	public OperationsTable getOperationsView() {
		return operationsView;
	}

	public void setSelectionEnabled(boolean selectionEnabled) {
		this.selectionEnabled = selectionEnabled;
	}

	public boolean isSelectionEnabled() {
		return selectionEnabled;
	}

	@Override
	public void setVisible(boolean visible) {
		// A disposed table means the content was torn down, so initContent rebuilds the source,
		// the table and their listeners. This happens for both true and false before the
		// visibility is passed on.
		if (operationsView.isDisposed()) {
			initContent();
		}
		super.setVisible(visible);
	}
}
