/*
 * Builds the editor tab for a reschema job: a header with the task panel and Add/Edit/Remove unit
 * buttons, above an inner tab folder whose first page is an overview tree of units and whose other
 * pages edit single units. Each unit is a numbered ResetCategoryListener that wraps a
 * RemoveAllListener definition, and the same definition is held by the ReschemaJob, so adding,
 * loading and removing units keep the units list and the job's definitions in step. Edits go
 * through markDirty, which does nothing while the loading flag is set, so filling the tab from
 * code does not mark it unsaved. State is written by toState and read back by the restore
 * constructor through readUnits, using keys such as "units", "taskId" and "reschemaJobId".
 */
package t3.eldanex.gui.reschema;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;

import t3.utils.settings.AppSettings;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.TabManager;
import t3.eldanex.gui.reschema.dialogs.UnitTargetPage;
import t3.schedule.ScheduledTask;
import app.schedule.TaskRepository;
import t3.schedule.ui.FullAnalysisOptionsListener;
import t3.schedule.model.ItemType;
import t3.schedule.ui.LimitType;
import t3.schedule.ui.SaveTaskDialog;
import t3.schedule.ui.TaskLimits;
import t3.schedule.ui.TaskPanel;
import t3.schedule.ui.TaskPanelBuilder;
import t3.schedule.ui.TaskToolbarFactory;
import t3.utils.AppInfo;
import t3.utils.ChangeListener;
import t3.utils.Feature;
import t3.utils.StateSource;
import t3.utils.TaskPanelActionListener;
import t3.utils.TextUtils2;
import app.utils.connman.ConnectionManager;
import t3.utils.docking.BaseTabFolder;
import t3.utils.docking.WidgetUtils;
import t3.utils.docking.WidgetFactory;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.TabContent;
import t3.utils.ao.tabs.TabHolder;
import t3.utils.gui.EditorActivation;
import t3.utils.gui.FocusHandler;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.pages.PageDialog;
import t3.utils.gui.theming.Theme;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.NamedItem;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.ViewSource;
import t3.utils.tutorial.TutorialType;

public class ReschemaTab extends TabContent implements FullAnalysisOptionsListener, ChangeListener, TaskPanelActionListener, StateSource, FocusHandler
{
	private BaseTabFolder tabFolder;

	private TaskPanel taskPanel;

	/**
	 * Ordered unit list and also the overview viewer's input. After a removal, position i holds
	 * unit number i+1.
	 */
	private List<ResetCategoryListener> units = new ArrayList<>();

	TreeViewer unitViewer;

	private TabHolder tabHolder;

	ToolItem editItem;

	ToolItem removeItem;

	/**
	 * Unsaved-edit flag. Only markDirty sets it, and only outside loading. Saving or loadTask
	 * clears it. The task panel reads it through dirtyFrom, and canClose reads it too.
	 */
	private boolean dirty = false;

	/**
	 * Starts true so that markDirty calls made while the constructor builds the UI are ignored.
	 * The constructor clears it once buildUi returns.
	 */
	private boolean loading = true;

	private ReschemaJob job;

	private static final String STATE_TAG = "ReschemaTabState";

	/**
	 * Opens an empty tab with no task id, name or group.
	 */
	public static ReschemaTab create(Composite parent, DTabItem tab)
	{
		var tabContent = new ReschemaTab(parent, tab, null);
		tabContent.initialize();
		TutorialType.RESCHEMA.getInAppTutorial(tab.getTabFolder());
		return tabContent;
	}

	/**
	 * Only the task's id, name and group are read here, to seed the task panel. Its units are not
	 * loaded by this path.
	 */
	public static ReschemaTab create(Composite parent, DTabItem tab, ScheduledTask task)
	{
		var tabContent = new ReschemaTab(parent, tab, task);
		tabContent.initialize();
		TutorialType.RESCHEMA.getInAppTutorial(tab.getTabFolder());
		return tabContent;
	}

	private ReschemaTab(Composite parent, DTabItem tab, ScheduledTask task)
	{
		super(parent, SWT.NONE);
		tabHolder = new TabHolder(tab);
		// When the tab moves to another folder, the save prompt is shown on the new folder's
		// shell.
		tab.addMoveCallback((previous, current) -> taskPanel.promptSave(current.getTabFolder().getShell()));
		job = new ReschemaJob();
		buildUi(task);
		loading = false;
	}

	/**
	 * Restores a tab from saved state. paramMap must hold "parent" and "tabItem", and the task is
	 * looked up by the saved "taskId" and "taskName". loading is set again because this(...)
	 * cleared it, so the refreshUnits calls inside readUnits do not dirty the tab.
	 */
	ReschemaTab(TabState tabState, ParamMap paramMap)
	{
		this((Composite) paramMap.get("parent"), (DTabItem) paramMap.get("tabItem"),
				(ScheduledTask) TaskRepository.getInstance().findTask((UUID) tabState.get("taskId"), (String) tabState.get("taskName")));
		loading = true;
		TabManager.getInstance().registerTab(this, new ScheduledTask(taskPanel.getName(), job));
		registerHandlers();
		readUnits(tabState);
		UUID id;

		// Mode 1 gives the job a fresh id. Any other mode reuses the saved "reschemaJobId".
		if (tabState.getMode() == 1)
		{
			id = UUID.randomUUID();
		}
		else
		{
			id = (UUID) tabState.get("reschemaJobId");
		}

		// The job is built after readUnits, so it holds the restored definitions in unit order.
		job = new ReschemaJob(id, jobDefinitions());
		// The saved flag is taken as it is, because markDirty was muted during the restore.
		dirty = (boolean) tabState.get("unsavedChanges");
		loading = false;
		// The missing-connection warning waits until the tab is actually shown.
		deferUntilShown(this::warnMissingConnections);
	}

	@Override
	public TaskPanel getTaskPanel()
	{
		return taskPanel;
	}

	/**
	 * Checks each unit's source id and target ids against the ConnectionManager. A "Unit #n"
	 * section is appended only for units with a gap, and the error dialog is queued asynchronously
	 * only if at least one section was written.
	 */
	private void warnMissingConnections()
	{
		var foundMissing = false;
		var sb = new StringBuilder();
		sb.append("The following connections are no longer saved in the connection manager:\n\n");

		for (var impl : units)
		{
			var unit = impl.getDefinition();
			var msg = new StringBuilder();

			if (!ConnectionManager.getInstance().hasConnection(unit.getSource().getId()))
				msg.append("\tSource connection\n");

			// Counts the targets whose id is unknown. For example, three targets with one deleted
			// connection gives 1, which adds one target line.
			var totalMissingConns = unit.getTargets().stream().filter(t -> !ConnectionManager.getInstance().hasConnection(t.getId())).count();

			if (totalMissingConns > 0)
			{
				msg.append("\t" + totalMissingConns + " target " + TextUtils2.pluralize("connection", (int) totalMissingConns) + "\n");
			}

			if (msg.length() > 0)
			{
				foundMissing = true;
				sb.append("Unit #" + impl.getNumber() + "\n");
				sb.append(msg);
				sb.append("\n");
			}
		}

		sb.append("Functionality will be limited until working connections are provided.");

		if (foundMissing)
			WidgetUtils.asyncExec(() -> MessageDialogs.showError(getShell(), "Failed to find connections", sb.toString()));
	}

	/**
	 * task is null for a new tab, and then the panel gets a null id, name and group.
	 */
	private void buildUi(@Nullable ScheduledTask task)
	{
		setLayout(LayoutBuilder.create().build());
		setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

		var headerPanel = new Composite(this, SWT.NONE);
		headerPanel.setLayout(LayoutBuilder.create().spacing(8, 5).columns(3).build());

		var headerPanelGd = LayoutDataBuilder.create().minSize(4, 4).grab(true, false).build();
		headerPanel.setLayoutData(headerPanelGd);

		UUID id = task != null ? task.getId() : null;
		String name = task != null ? task.getName() : null;
		UUID groupId = task != null ? task.getGroupId() : null;

		// The factory hands each saved task job.copy() rather than the live job. onSaved renames
		// the tab, clears dirty and re-registers the tab with the saved task. onRun checks the
		// job-execution limit by unit count and the reschema feature, asks for a save if settings
		// require one, then starts the live job.
		taskPanel = new TaskPanelBuilder().id(id).name(name).group(groupId).type(ItemType.RESCHEMA).problems(this::collectProblems).parent(getShell())
				.factory((n, s) -> new ScheduledTask(n, job.copy())).onSaved(t -> {
					DTabItem tab = tabHolder.getTab();
					if (tab != null && !tab.isDisposed())
						tab.setText(t.getName());
					dirty = false;
					TabManager.getInstance().registerTab(this, t);
					refreshTitle();
				}).onRun(() -> {
					if (!TaskLimits.check(getShell(), units.size(), LimitType.JOB_EXECUTION))
						return;

					if (!AppInfo.checkFeature(getShell(), Feature.RESCHEMA))
						return;

					if (AppSettings.getInstance().isSaveRequired())
						ScheduledTask.confirmSave(getShell());

					var runner = new ReschemaManager(AppWindow.getInstance().getTaskRunner());
					runner.start(job, false);
				}).dirtyFrom(() -> dirty).tabHolder(tabHolder).onClose(this::tryClose).build();

		var panels = new TaskToolbarFactory().getTaskToolbar();
		panels.attach(headerPanel, SWT.NONE, taskPanel);

		var toolbar = (ToolBar) WidgetFactory.TOOLBAR.create(headerPanel);
		toolbar.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		toolbar.setLayout(LayoutBuilder.fillDefaults().build());
		WidgetUtils.applyTheme(toolbar);

		var addItem = new ToolItem(toolbar, SWT.PUSH);
		addItem.setImage(IconLoader.load(IconName.Add));
		addItem.setText("Add unit");
		addItem.addSelectionListener(new AddUnitListener(this));

		editItem = new ToolItem(toolbar, SWT.PUSH);
		editItem.setText("Edit unit");
		editItem.setImage(IconLoader.load(IconName.Edit));
		editItem.addSelectionListener(new EditUnitListener(this));
		// Edit and Remove start disabled; the overview selection listener and selectedUnitsChanged
		// enable them later.
		editItem.setEnabled(false);

		removeItem = new ToolItem(toolbar, SWT.PUSH);
		removeItem.setImage(IconLoader.load(IconName.Delete));
		removeItem.setText("Remove unit");
		removeItem.addSelectionListener(new RemoveUnitListener(this));
		removeItem.setEnabled(false);

		var sep = (ToolBar) WidgetFactory.TOOLBAR.create(headerPanel);
		sep.setLayoutData(LayoutDataBuilder.create().minSize(16777224, 4).build());
		sep.setLayout(LayoutBuilder.fillDefaults().build());

		var outerPanel = new Composite(this, SWT.NONE);
		outerPanel.setLayoutData(LayoutDataBuilder.create().minSize(4, 4).grab(true, true).build());
		outerPanel.setLayout(LayoutBuilder.create().margins(8, 8, 0, 8).build());

		tabFolder = WidgetUtils.createTabFolder(outerPanel);
		tabFolder.setLayoutData(LayoutDataBuilder.create().grab(true, true).minSize(4, 4).span(2, 1).build());
		// Page switches in the inner folder are passed to ProgressPanel.
		tabFolder.addSelectionListener(new ProgressPanel(this));

		var overviewPage = createOverviewPage(tabFolder);
		var overviewTab = tabFolder.addTab("Reschema overview", overviewPage, false);

		// The overview is the first page added, so index 0 and overviewTab both point at it here.
		if (StringUtils.isEmpty(name))
			tabFolder.setSelection(0);
		else
			tabFolder.setSelection(overviewTab);
	}

	/**
	 * Returns a single message as soon as the list is empty, or as soon as any source connection
	 * is unknown. Units with no target each add their own message. However, the first unit whose
	 * targets include an unknown connection replaces everything with one message. For example, if
	 * unit 1 has no target and unit 2 has a deleted target connection, only the connection message
	 * is returned.
	 */
	private List<String> collectProblems()
	{
		var problems = new ArrayList<String>();

		if (units.isEmpty())
			return Collections.singletonList("You need to configure at least one reschema unit.");

		if (units.stream().anyMatch(u -> ConnectionManager.getInstance().findConnection(u.getDefinition().getSource().getId()) == null))
			return Collections.singletonList(
					"One or more source connections set for this Reschema operation is no longer saved in the Connection Manager.");

		for (var unit : units)
		{
			if (unit.getDefinition().getTargets().isEmpty())
				problems.add("Unit #" + unit.getNumber() + " does not have a target");
			else if (unit.getDefinition().getTargets().stream().anyMatch(t -> ConnectionManager.getInstance().findConnection(t.getId()) == null))
				return Collections.singletonList(
						"One or more target connections set for this Reschema operation is no longer saved in the Connection Manager.");
		}

		return problems;
	}

	/**
	 * Appends "*" to the tab text only on the first change after a clean state, so repeated edits
	 * do not stack stars. The tooltip is refreshed on every call so its counts stay current.
	 */
	final void markDirty()
	{
		if (!dirty && !loading)
		{
			dirty = true;
			var td = tabHolder.getTab();

			if (td != null && !td.isDisposed())
				td.setText(td.getText() + "*");
		}

		refreshTitle();
	}

	/**
	 * The overview is always the folder's first page, so index 0 means the overview is showing.
	 */
	final boolean isOverviewSelected()
	{
		return tabFolder.indexOf(tabFolder.getSelection()) == 0;
	}

	/**
	 * Collects the definitions in unit order, so the job rebuilt from them keeps that order.
	 */
	private List<RemoveAllListener> jobDefinitions()
	{
		var list = new ArrayList<RemoveAllListener>();

		for (var impl : units)
			list.add(impl.getDefinition());

		return list;
	}

	public void addUnit(TargetSpec target, SourceSpec source)
	{
		addUnits(target, Collections.singletonList(source));
	}

	/**
	 * Sets loading so that the refreshUnits call inside each createUnit does not dirty the tab.
	 * Callers such as the drop handler call markDirty once afterwards. Every source becomes its
	 * own unit sharing the same target, and its page opens with the definition loaded.
	 */
	public void addUnits(TargetSpec target, List<SourceSpec> sources)
	{
		loading = true;

		for (var source : sources)
			openUnitTab(createUnit(source, target), true);

		loading = false;
	}

	/**
	 * The new number is the current size plus one, so with three units the new one is #4. The
	 * definition goes both into units and into the job.
	 */
	public ResetCategoryListener createUnit(SourceSpec source, TargetSpec target)
	{
		var definition = new RemoveAllListener(source, target);
		var impl = new ResetCategoryListener(units.size() + 1, definition);
		units.add(impl);
		job.addDefinition(definition);
		refreshUnits();
		return impl;
	}

	/**
	 * Replaces the job with a copy of the task's job. One unit is appended per definition,
	 * numbered after any units already in the list. loading stays set until the end, so
	 * refreshUnits does not dirty the tab, and dirty is cleared last.
	 */
	public void loadTask(ScheduledTask task)
	{
		loading = true;
		job = task.getJob().copy();
		var tab = tabHolder.getTab();

		if (tab != null && !tab.isDisposed())
			tab.setText(task.getName());
		for (var definition : job.getDefinitions())
		{
			var impl = new ResetCategoryListener(units.size() + 1, definition);
			units.add(impl);
		}
		refreshUnits();
		taskPanel.setJobName(task.getName());
		warnMissingConnections();
		dirty = false;
		loading = false;
	}

	/**
	 * Finds the overview by its title text. Firing Selection makes the folder's listeners react as
	 * they would to a click.
	 */
	public void selectOverview()
	{
		if (WidgetUtils.hasNoItems(tabFolder))
			return;

		for (var item : tabFolder.getItems())
		{
			if ("Reschema overview".equals(item.getText()))
			{
				tabFolder.setSelection(item);
				tabFolder.notifyListeners(SWT.Selection, null);
			}
		}
	}

	/**
	 * A new editor page is made only when the unit has no page yet; otherwise the existing page is
	 * just selected. reloadPzCombination loads the definition's source and options into the new
	 * page. The dispose listener clears the unit's page so a later open builds a fresh one, and it
	 * skips the title refresh during shutdown.
	 */
	private void openUnitTab(ResetCategoryListener unit, boolean reloadPzCombination)
	{
		if (unit.getTab() == null)
		{
			var unitPanel = new ResetShortcutListener(tabFolder, unit::getNumber, unit.getDefinition(), this::refreshUnits,
					(Consumer<ResetShortcutListener>) this::detachTab);

			if (reloadPzCombination)
			{
				unitPanel.load(unit.getDefinition().getSource(), unit.getDefinition().getOptions());
			}

			var item = tabFolder.addTab(unitTitle(unit.getNumber()), unitPanel, true);
			tabFolder.setSelection(item);
			unit.setTab(item);
			item.addDisposeListener(e -> {
				unit.setTab(null);

				if (!AppWindow.getInstance().isShuttingDown())
					refreshTitle();
			});
			refreshTitle();
		}

		tabFolder.setSelection(tabFolder.indexOf(unit.getTab()));
		// On a unit page Edit does not apply and Remove does; selectedUnitsChanged below
		// recomputes the same result.
		editItem.setEnabled(false);
		removeItem.setEnabled(true);
		selectedUnitsChanged();
	}

	private String unitTitle(int number)
	{
		return "Reschema unit #" + number;
	}

	private Composite createOverviewPage(CTabFolder tabFolder)
	{
		var oPage = new Composite(tabFolder, SWT.NONE);
		oPage.setLayout(LayoutBuilder.create().build());
		oPage.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		buildOverview(oPage);
		return oPage;
	}

	private void buildOverview(Composite parent)
	{
		var titlePanel = new Composite(parent, SWT.NONE);
		titlePanel.setLayout(LayoutBuilder.fillDefaults().spacing(8, 8).build());
		var titlePanelData = LayoutDataBuilder.create().grab(true, false).build();
		titlePanel.setLayoutData(titlePanelData);

		var label = new Label(titlePanel, SWT.BEGINNING);
		label.setText("Reschema units");
		label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

		var hintA = new Label(titlePanel, SWT.BEGINNING);
		hintA.setText("Add reschema units from the toolbar or drag and drop");

		var unitTablePanel = new Composite(parent, SWT.NONE);
		unitTablePanel.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		unitTablePanel.setLayout(LayoutBuilder.create().spacing(0, 0).build());

		buildUnitTable(unitTablePanel);
	}

	/**
	 * The tree's columns take width from TreeColumnLayout weights of 1:12:12:12, with minimums of
	 * 70, 300, 300 and 200 pixels. Spare space therefore goes mostly to source, target and
	 * insertion mode.
	 */
	private void buildUnitTable(Composite parent)
	{
		var bgPanel = new RemoveAllShortcutsListener(this, parent, SWT.NONE);
		bgPanel.setBackground(Theme.getColor("primary-background", parent.getBackground()));
		bgPanel.setForeground(Theme.getColor("text", parent.getForeground()));
		var layout = LayoutBuilder.fillDefaults().spacing(0, 0).build();
		bgPanel.setLayout(layout);
		var gd = LayoutDataBuilder.create().grab(true, true).minSize(4, 4).build();
		bgPanel.setLayoutData(gd);

		var parentPanel = new Composite(bgPanel, SWT.NONE);
		var tree = (Tree) WidgetFactory.TREE.create(parentPanel);

		unitViewer = new TreeViewer(tree);
		TreeViewerEditor.create(unitViewer, new EditorActivation(unitViewer), 40);

		var numberColumn = new TreeViewerColumn(unitViewer, SWT.LEFT);
		numberColumn.setLabelProvider(new UnitNumberLabelProvider(this));
		numberColumn.getColumn().setText("Unit #");
		numberColumn.getColumn().setWidth(100);
		ColumnViewerToolTipSupport.enableFor(numberColumn.getViewer());

		var sourceColumn = new TreeViewerColumn(unitViewer, SWT.LEFT);
		sourceColumn.setLabelProvider(new DelegatingStyledCellLabelProvider(new ResultsPanel(this)));
		sourceColumn.getColumn().setText("Source");
		sourceColumn.getColumn().setWidth(250);
		ColumnViewerToolTipSupport.enableFor(sourceColumn.getViewer());
		sourceColumn.setEditingSupport(new SourceEditingSupport(this, unitViewer));

		var targetColumn = new TreeViewerColumn(unitViewer, SWT.LEFT);
		targetColumn.setLabelProvider(new DelegatingStyledCellLabelProvider(new TargetStyledLabelProvider(this)));
		targetColumn.getColumn().setText("Target");
		targetColumn.getColumn().setWidth(250);
		targetColumn.setEditingSupport(new TargetEditingSupport(this, unitViewer));

		var insertionModeColumn = new TreeViewerColumn(unitViewer, SWT.LEFT);
		insertionModeColumn.setLabelProvider(new InsertionModeLabelProvider(this));
		insertionModeColumn.setEditingSupport(new InsertionModeEditingSupport(this, unitViewer));
		insertionModeColumn.getColumn().setText("Insertion Mode");
		insertionModeColumn.getColumn().setWidth(250);

		var treeColumnLayout = new TreeColumnLayout();
		treeColumnLayout.setColumnData(numberColumn.getColumn(), new ColumnWeightData(1, 70));
		treeColumnLayout.setColumnData(sourceColumn.getColumn(), new ColumnWeightData(12, 300));
		treeColumnLayout.setColumnData(targetColumn.getColumn(), new ColumnWeightData(12, 300));
		treeColumnLayout.setColumnData(insertionModeColumn.getColumn(), new ColumnWeightData(12, 200));
		parentPanel.setLayout(treeColumnLayout);

		parentPanel.setLayoutData(LayoutDataBuilder.create().grab(true, true).minSize(4, 4).build());

		// Edit and Remove are enabled whenever at least one overview row is selected.
		unitViewer.addSelectionChangedListener(event -> {
			var sel = event.getStructuredSelection();
			editItem.setEnabled(!sel.isEmpty());
			removeItem.setEnabled(!sel.isEmpty());
		});
		unitViewer.setContentProvider(new UnitContentProvider(this));
		var actions = new ShortcutRegistry();
		// The remove shortcut goes through removeSelectedUnits, so it still asks for confirmation.
		actions.bind(Action2.GENERAL_REMOVE_ITEM).then(this::removeSelectedUnits);
		ShortcutBinder.bind(unitViewer.getTree(), actions);
		var menu = new Menu(unitViewer.getTree());
		unitViewer.getTree().setMenu(menu);
		menu.addMenuListener(new UnitMenuListener(this, menu));
		// The viewer is bound to the live units list, so refreshUnits only has to call refresh to
		// show changes.
		unitViewer.setInput(units);
		unitViewer.refresh();

		// Drops onto the background panel are accepted only as TextTransfer data. UnitDropListener
		// turns them into nodes before calling the handler below.
		var dt = new DropTarget(bgPanel, DND.DROP_COPY | DND.DROP_DEFAULT | DND.DROP_MOVE);
		dt.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		var listener = new UnitDropListener(this, bgPanel, (Consumer<List>) nodes -> {
			if (nodes.isEmpty())
				return;

			if (!AppInfo.checkFeature(getShell(), Feature.RESCHEMA))
				return;

			// Only the first node's connection is checked before sources are built.
			var ds = (DataSourceNode) nodes.get(0);

			if (ds.getConnection() == null)
				return;

			var sources = new ArrayList<SourceSpec>();

			// Only CollectionNode and ViewSource nodes become sources, and renameable collections
			// are skipped. For example, dropping two non-renameable collections and one view
			// yields three units that share the single target picked in the dialog.
			for (var node : (List<DataSourceNode>) nodes)
			{
				if ((node instanceof CollectionNode || node instanceof ViewSource))
				{
					if (node instanceof CollectionNode)
					{
						var coll = (CollectionNode) node;

						if (coll.isRenameable())
							continue;
					}

					sources.add(new SourceSpec(node.getConnection().getId(), node.getDatabaseName(), node.getName()));
				}
			}

			if (sources.isEmpty())
				return;

			var dialog = new UnitTargetPage("Add new reschema unit", false, true, true, new TargetSpec());

			if (new PageDialog(this.getShell(), dialog).open() == Dialog.OK)
			{
				addUnits(dialog.getTarget(), sources);
				markDirty();
			}
		}, bgPanel);

		dt.addDropListener(listener);
	}

	/**
	 * Each selected element is cast to a unit, so the viewer must contain units only.
	 */
	private List<ResetCategoryListener> selectedUnits()
	{
		var selection = unitViewer.getStructuredSelection();
		var selectedUnits = new ArrayList<ResetCategoryListener>();

		for (var i = selection.iterator(); i.hasNext(); )
		{
			var selectedUnit = (ResetCategoryListener) i.next();
			selectedUnits.add(selectedUnit);
		}

		return selectedUnits;
	}

	/**
	 * Opens with reload off, since these pages show definitions that already exist.
	 */
	final void openSelectedUnits()
	{
		if (!AppInfo.checkFeature(getShell(), Feature.RESCHEMA))
			return;

		for (var unit : selectedUnits())
			openUnitTab(unit, false);
	}

	/**
	 * Removes each unit from the list and the job, and disposes any open page; the page's dispose
	 * listener then clears its link to the unit. The remaining units are renumbered 1..n and their
	 * open pages retitled. For example, removing #2 of three turns the old #3 into "Reschema unit
	 * #2".
	 */
	private void removeUnits(List<ResetCategoryListener> selectedUnits)
	{
		for (var unit : selectedUnits)
		{
			units.remove(unit);

			if (unit.getTab() != null)
				unit.getTab().dispose();

			job.removeDefinition(unit.getDefinition());
		}

		for (var i = 0; i < units.size(); i++)
		{
			var unit = units.get(i);
			unit.setNumber(i + 1);

			if (unit.getTab() != null)
				unit.getTab().setText(unitTitle(unit.getNumber()));
		}

		refreshUnits();
		markDirty();
	}

	private void confirmRemoveUnits(List<ResetCategoryListener> selectedUnits)
	{
		if (!MessageDialogs.confirm(getShell(), "Delete reschema units",
				"This action will permanently delete the selected reschema units.\n\nAre you sure you want to proceed?"))
			return;

		removeUnits(selectedUnits);
	}

	/**
	 * Finds the unit whose page is currently selected. On the overview no unit matches, so nothing
	 * is removed.
	 */
	final void removeActiveUnit()
	{
		ResetCategoryListener selectedUnit = null;

		for (var unit : units)
		{
			var tab = unit.getTab();

			if (tab != null && tab.equals(tabFolder.getSelection()))
			{
				selectedUnit = unit;
				break;
			}
		}

		if (selectedUnit != null)
			confirmRemoveUnits(Collections.singletonList(selectedUnit));
	}

	final void removeSelectedUnits()
	{
		confirmRemoveUnits(selectedUnits());
	}

	private void refreshUnits()
	{
		unitViewer.refresh();
		markDirty();
	}

	@Override
	public void onChanged()
	{
		markDirty();
	}

	/**
	 * When dirty, shows the save dialog. OK allows the close. Otherwise the close is allowed only
	 * if dirty was cleared meanwhile, for instance by the panel's onSaved.
	 */
	@Override
	public boolean canClose()
	{
		if (dirty)
		{
			WidgetUtils.bringToFront(this);

			var save = new SaveTaskDialog(getShell(), taskPanel);

			if (save.open() == Dialog.OK)
				return true;

			return !dirty;
		}

		return true;
	}

	/**
	 * force skips the save prompt. On close the tab holder is disposed.
	 */
	@Override
	public boolean tryClose(boolean force)
	{
		var canClose = force || canClose();

		if (canClose)
		{
			tabHolder.dispose();
			return true;
		}

		return false;
	}

	/**
	 * The fully qualified TabManager is the shell-level tab manager, not the imported app one.
	 * This content is selected before the unit page is detached from the inner folder.
	 */
	private void detachTab(ResetShortcutListener view)
	{
		if (!view.isDisposed())
		{
			var manager = t3.utils.ao.tabs.TabManager.getManagerForShell(getShell());
			manager.selectContent(this);
			tabFolder.detachContent(view);
		}
	}

	/**
	 * Only a visible tab showing a unit page commits that page's pending edits.
	 */
	@Override
	public void onFocus()
	{
		if (isShowing() && !isOverviewSelected())
		{
			var selectedControl = tabFolder.getSelection().getControl();

			if (selectedControl instanceof ResetShortcutListener)
				((ResetShortcutListener) tabFolder.getSelection().getControl()).commitEdits();
		}
	}

	/**
	 * Each unit is written as a UnitState map holding its definition map, its number, whether its
	 * page is open and whether that page is the selected one.
	 */
	private void writeUnits(TabState state)
	{
		var unitList = new ArrayList<Map<String, Object>>();

		for (var impl : units)
		{
			var definition = impl.getDefinition();
			unitList.add(new UnitState(definition.toMap(), impl.getNumber(), impl.getTab() != null, tabFolder.getSelection().equals(impl.getTab())).toMap());
		}

		state.put("units", unitList);
	}

	public TabState toState()
	{
		var state = new TabState();
		saveLayout(state);
		var jobName = taskPanel.getName();
		// Stores an empty string for an unnamed task. taskId is written only when the panel has
		// one, and the restore constructor reads both.
		state.put("taskName", jobName == null ? StringUtils.EMPTY : jobName);

		if (taskPanel.getTaskId() != null)
			state.put("taskId", taskPanel.getTaskId());

		state.put("reschemaJobId", job.getId());
		writeUnits(state);
		state.put("unsavedChanges", dirty);
		return state;
	}

	/**
	 * Units keep their saved numbers rather than being renumbered, and open pages are reopened
	 * without reloading. The saved selected page is chosen if it reopened; otherwise index 0, the
	 * overview, is chosen.
	 */
	private void readUnits(TabState state)
	{
		var unitList = (List<Map<String, Object>>) state.get("units");
		ResetCategoryListener selectedUnit = null;

		for (var ds : unitList)
		{
			var unitState = UnitState.fromMap(ds);
			var definition = RemoveAllListener.fromMap(unitState.definition);
			var impl = new ResetCategoryListener(unitState.number, definition);
			units.add(impl);

			if (unitState.tabOpen)
				openUnitTab(impl, false);

			if (unitState.selected)
				selectedUnit = impl;

			refreshUnits();
		}

		if (selectedUnit != null && selectedUnit.getTab() != null)
			tabFolder.setSelection(selectedUnit.getTab());
		else
			tabFolder.setSelection(0);
	}

	@Override
	public PropertyBag getState()
	{
		return toState();
	}

	private boolean isShowing()
	{
		return !isDisposed() && isVisible();
	}

	/** The tab's tooltip tells how many units there are and how many are open. */
	private void refreshTitle()
	{
		var tab = tabHolder.getTab();
		// Counts are recomputed from units on every call, so any change to the list or to open
		// pages only needs another call.
		if (tab != null && !tab.isDisposed())
			tab.setToolTipText("Reschema: " + units.size() + " " + TextUtils2.pluralize("unit", units.size()) + ", "
					+ units.stream().filter(u -> u.getTab() != null).count() + " open" + (dirty ? ", unsaved changes" : ""));
	}

	/** Shows the in-app tutorial for a restored tab, as create does for a new one. */
	private void registerHandlers()
	{
		TutorialType.RESCHEMA.getInAppTutorial(tabHolder.getTab().getTabFolder());
	}

	/** Edit and Remove follow the overview's selection; on a unit page only Remove applies. */
	final void selectedUnitsChanged()
	{
		var overview = isOverviewSelected();
		editItem.setEnabled(overview && !unitViewer.getStructuredSelection().isEmpty());
		// For example, the overview with an empty selection disables Remove, while any unit page
		// enables it.
		removeItem.setEnabled(!overview || !unitViewer.getStructuredSelection().isEmpty());
	}

	private void saveLayout(TabState state)
	{
		// Stores the index of the selected inner page.
		state.put("selectedTab", tabFolder.getSelectionIndex());
	}
}
