/*
 * Edits a saved task made of numbered IntelliShell script units, shown as a tab with an overview
 * tree and one editor tab per opened unit. The units list holds every unit in number order and is
 * both the tree's input and the source copied into the ScriptJob whenever the task is saved, run
 * or serialized. The TaskPanel built in buildLayout calls back into this class to validate,
 * confirm, save, run and close, and its dirty flag comes from unsavedChanges. While the loading
 * flag is set, markDirty does not mark the task changed, so restoring, loading and opening tabs
 * leave the saved state alone. createStateMap writes the tab's state to a property bag, and the
 * package-private constructor reads it back, restoring units, open tabs and the selected tab.
 */
package t3.eldanex.gui.intellishell.tab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.MainMenuBuilder;
import app.eldanex.gui.TabManager;
import t3.eldanex.gui.editor.QueryBuilderPanel;
import t3.eldanex.gui.intellishell.tab.dialog.NewScriptDialog;
import t3.eldanex.gui.editor.intellishell.execution.JobRunner;
import t3.eldanex.gui.script.model.NumberedUnit;
import t3.eldanex.gui.script.model.ScriptJob;
import t3.eldanex.gui.script.model.ScriptJobUnit;
import t3.eldanex.gui.script.model.ScriptTarget;
import t3.eldanex.gui.script.labels.StyledTooltipLabelProvider;
import t3.eldanex.gui.script.labels.TargetPathLabelProvider;
import t3.eldanex.gui.script.labels.UnitNumberLabelProvider;
import t3.schedule.ProgressPanel;
import app.schedule.TaskRepository;
import t3.schedule.ui.AnalysisOptions;
import t3.schedule.model.ItemType;
import t3.schedule.ui.OperationType;
import t3.schedule.ui.ResetShortcutListener;
import t3.schedule.ui.ResumeTrialSelectionListener;
import t3.schedule.ui.TaskPanel;
import t3.schedule.ui.TaskPanelBuilder;
import t3.schedule.ui.ToolBarItem;
import t3.schedule.ui.ToolBarPanel;
import t3.schedule.ui.UsersSelectionListener;
import t3.utils.AppInfo;
import t3.utils.DocumentTab;
import t3.utils.Feature;
import t3.utils.PageResult;
import app.utils.connman.ConnectionManager;
import t3.utils.docking.BaseTabFolder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.TabContent;
import t3.utils.ao.tabs.TabHolder;
import t3.utils.export.ExportSettings;
import t3.utils.export.source.ScriptSource;
import t3.utils.gui.ToolBarMouseTracker;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.theming.Theme;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutRegistry;

/**
 * A tab holding one script task: a toolbar, a folder whose first tab is the overview and whose
 * later tabs each edit one unit, and the TaskPanel that saves and runs the job.
 */
public class IntelliShellScriptTab extends TabContent implements AnalysisOptions, PageResult, DocumentTab, ToolBarMouseTracker {

  private ToolBarPanel toolBar;

  /**
   * Tab at index 0 is always the overview, added last in buildLayout before any unit tab;
   * isOverviewSelected depends on that index.
   */
  private BaseTabFolder tabFolder;

  /**
   * NumberedUnit wrappers kept in unit-number order (#1 at index 0); removeUnits renumbers them so
   * number equals index plus one.
   */
  private final List units = new ArrayList<>();

  /**
   * When true, markDirty leaves unsavedChanges unchanged; set around construction, loading and tab
   * opening.
   */
  private boolean loading;

  /**
   * Job sent to the runner and serialized; its units are replaced from the units list before each
   * save, run and restore.
   */
  private ScriptJob job;
  private TaskPanel task;

  private final TabHolder tabItemWrapper;
  private boolean unsavedChanges;

  /**
   * Overview tree; its input is the units list itself, so refreshTree is enough to show a change
   * to that list.
   */
  TreeViewer treeViewer;

  private static final String TAB_KEY = "IntelliShellScriptTab";

  /**
   * Restores a tab from a state map written by createStateMap; version 1 holds the job object
   * itself, later versions a map that ScriptJob rebuilds.
   */
  IntelliShellScriptTab(final TabPropertyBag map, final ParamMap params) {
    this((Composite) params.get("parent"), (DTabItem) params.get("tabItem"),
        map.getVersion() == 1 ? (ScriptJob) map.get("intelliShellScriptJob") : new ScriptJob((Map) map.get("intelliShellScriptJob"))
        , (ProgressPanel) TaskRepository.getInstance().findTask((UUID) map.get("taskId"), (String) map.get("taskName")));
    // The delegated constructor ends by clearing loading, so it is set again to cover the restore
    // steps below.
    this.loading = true;
    final UUID jobId;
    if (map.get("intelliShellScriptJobId") != null) {
      jobId = (UUID) map.get("intelliShellScriptJobId");
    } else {
      jobId = UUID.randomUUID();
    }
    // The job handed to the delegated constructor is kept, with its original id and settings. Only
    // when it is missing is a job carrying only the id used. Its units are set by restoreUnits below.
    if (this.job == null) {
      this.job = new ScriptJob(jobId);
    }
    // task was built by buildLayout in the delegated constructor. saveTask runs before
    // restoreUnits, while units is still empty, so it puts an empty unit list in the job before
    // copying it for registration.
    TabManager.getInstance().registerTab(this, saveTask(this.task.getTaskName(), false));
    initTaskPanel();
    restoreUnits(map);
    // Read after the units are restored so the saved dirty state wins; the map must hold a Boolean
    // here, since unboxing a missing value throws.
    this.unsavedChanges = (Boolean) map.get("unsavedChanges");
    this.loading = false;
  }

  /**
   * Sets up the widgets only; callers must still call initView, which the create methods do.
   */
  private IntelliShellScriptTab(final Composite parent, final DTabItem tabItem, final ScriptJob job, @Nullable final ProgressPanel progressInfo) {
    super(parent, SWT.NONE);
    this.loading = true;
    this.job = job;
    this.tabItemWrapper = new TabHolder(tabItem);
    // When the outer tab is moved to another folder, the task's dialogs follow the new folder's
    // shell.
    tabItem.addMoveCallback((oldTabItem, newTabItem) -> task.setShell(newTabItem.getTabFolder().getShell()));
    buildLayout(progressInfo);
    this.loading = false;
    this.unsavedChanges = false;
  }

  private IntelliShellScriptTab(final Composite parent, final DTabItem tabItem) {
    super(parent, SWT.NONE);
    this.loading = true;
    this.tabItemWrapper = new TabHolder(tabItem);
    tabItem.addMoveCallback((oldTabItem, newTabItem) -> task.setShell(newTabItem.getTabFolder().getShell()));
    this.job = new ScriptJob(UUID.randomUUID());
    buildLayout((ProgressPanel) null);
    this.loading = false;
    this.unsavedChanges = false;
  }

  /**
   * Each factory runs the matching constructor and then initView, which themes the widgets and
   * sets the toolbar and title.
   */
  public static IntelliShellScriptTab create(final Composite parent, final DTabItem tabItem, final ScriptJob model) {
    final IntelliShellScriptTab intelliShellScriptTab = new IntelliShellScriptTab(parent, tabItem, model, null);
    intelliShellScriptTab.initView();
    return intelliShellScriptTab;
  }

  public static IntelliShellScriptTab create(final Composite parent, final DTabItem tabItem, final ScriptJob model, final ProgressPanel progressInfo) {
    final IntelliShellScriptTab intelliShellScriptTab = new IntelliShellScriptTab(parent, tabItem, model, progressInfo);
    intelliShellScriptTab.initView();
    return intelliShellScriptTab;
  }

  public static IntelliShellScriptTab create(final Composite parent, final DTabItem tabItem) {
    final IntelliShellScriptTab intelliShellScriptTab = new IntelliShellScriptTab(parent, tabItem);
    intelliShellScriptTab.initView();
    return intelliShellScriptTab;
  }

  /**
   * Unwraps each NumberedUnit to its ScriptJobUnit, keeping unit order.
   */
  private List collectSources() {
    final List collect = new ArrayList<>();

    for (final NumberedUnit sourceNumbered : (List<NumberedUnit>)units) {
      collect.add(sourceNumbered.getUnit());
    }

    return collect;
  }

  /**
   * Copies the current units into the job, gives the job a new id when saving as a clone, and
   * wraps a copy of the job in a ProgressPanel with the given name.
   */
  private ProgressPanel saveTask(final String taskName, final boolean cloned) {
    job.setUnits(collectSources());
    if (cloned) {
      job.regenerateId();
    }
    return ProgressPanel.create(taskName, job.copy());
  }

  private void buildLayout(@Nullable final ProgressPanel progressInfo) {
    this.setLayout(LayoutBuilder.fillDefaults().build());

    // With no ProgressPanel, the id, name and source id are null, which builds a panel for a new
    // task.
    final UUID taskId = (progressInfo != null) ? progressInfo.getId() : null;
    final String taskName = (progressInfo != null) ? progressInfo.getName() : null;
    final UUID taskSourceId = (progressInfo != null) ? progressInfo.getSourceId() : null;

    this.task = new TaskPanelBuilder()
        .withTaskId(taskId)
        .withTaskName(taskName)
        .withSourceId(taskSourceId)
        .withItemType(ItemType.INTELLISHELL_SCRIPT)
        .withShell(getShell())
        .withRunValidator(this::validateForRun)
        .withSaveValidator(this::validateForSave)
        .withSaver((name, clone) -> saveTask(name, clone))
        .onSaved(savedTask -> {
          final DTabItem tabItem = tabItemWrapper.getTab();
          if (tabItem != null && !tabItem.isDisposed()) {
            tabItem.setText(savedTask.getName());
          }
          this.unsavedChanges = false;
          updateTitle();
          TabManager.getInstance().registerTab(this, savedTask);
        })
        .onRun(() -> {
          // Stops without running when the feature check fails.
          if (!AppInfo.checkFeature(tabFolder.getShell(), Feature.INTELLISHELL_SCRIPT_TASK)) {
            return;
          }

          // The job's units are rebuilt from the list so edits made since the last save are what
          // runs.
          final List<ScriptJobUnit> jobUnits = ((List<NumberedUnit>)units.stream().collect(Collectors.toList())).stream()
              .map(NumberedUnit::getUnit).collect(Collectors.toList());
          job.setUnits(jobUnits);
          final AppWindow appWindow = AppWindow.getInstance();
          // Runs under the task name; the refreshes after the call let the tree and other views
          // show what the run changed.
          new JobRunner(appWindow.getController().getScriptJobManager(), tabFolder::getShell).run(task.getTaskName(), job, true);
          appWindow.refreshViews();

          treeViewer.refresh();
        })
        .withSaveConfirmation(() -> confirmSaveWithInvalidUnits())
        .withRunConfirmation(() -> confirmRun())
        .withCloseHandler(ignore -> closeTab(ignore))
        .withTabHolder(tabItemWrapper)
        .withDirtyState(() -> unsavedChanges)
        .build();

    final List toolItems = new ArrayList<>();
    // An item built with no arguments goes first, ahead of the three unit actions.
    toolItems.add(new ToolBarItem());
    toolItems.add(new ToolBarItem("Add unit", IconLoader.load(IconName.Add),
        (Consumer<SelectionEvent>) view -> {
          final Shell shell = getShell();
          // Returns without change when the dialog is not confirmed with OK or gives no source.
          final NewScriptDialog appActivateService = new NewScriptDialog(shell, null);
          if (appActivateService.open() != Window.OK) {
            return;
          }
          final ScriptSource intelliShellScriptSource = appActivateService.getScriptSource();
          if (null == intelliShellScriptSource) {
            return;
          }
          addUnit(intelliShellScriptSource);
        }));
    toolItems.add(new ToolBarItem("Edit unit", IconLoader.load(IconName.Edit), (Consumer<SelectionEvent>) ignore -> editSelectedUnits()));
    // On the overview this removes the tree's selected units; on a unit tab it removes the unit
    // whose tab is selected.
    toolItems.add(new ToolBarItem("Remove unit", IconLoader.load(IconName.Delete),
        (Consumer<SelectionEvent>) __ -> {
      if (isOverviewSelected()) {
        removeSelectedUnits();
      } else {
        removeCurrentUnit();
      }
    }));

    final Composite actionPanel = new Composite(this, SWT.NONE);
    actionPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
    actionPanel.setLayout(LayoutBuilder.fillDefaults().margins(8, 5).build());

    this.toolBar = new UsersSelectionListener().withItems(toolItems).withDefaults().create(actionPanel, SWT.NONE, task);
    this.toolBar.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

    // Each toolbar layout pass also relayouts this tab and recomputes which items are enabled.
    this.toolBar.addLayoutListener(() -> {
      if (!isDisposed()) {
        layout(true, true);
        updateToolbarState();
      }
    });

    WidgetUtils.applyTheme(this);

    // Edit and Remove start disabled; the tree's selection listener and updateToolbarState turn
    // them on.
    this.getEditItem().setEnabled(false);
    this.getRemoveItem().setEnabled(false);

    final Composite center = new Composite(this, SWT.NONE);
    center.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
    center.setLayout(LayoutBuilder.fillDefaults().margins(8, 8).build());

    this.tabFolder = WidgetUtils.createTabFolder(center);
    this.tabFolder.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
    this.tabFolder.addSelectionListener(new ApplyListener(this));

    tabFolder.addTab("IntelliShell Script - Overview", buildOverview(this.tabFolder));
  }

  /**
   * force skips the unsaved-changes prompt; otherwise the outer tab is disposed only after
   * confirmClose agrees.
   */
  @Override
  public boolean closeTab(final boolean force) {
    if (force || confirmClose()) {
      tabItemWrapper.getTab().dispose();
      return true;
    }
    return false;
  }

  /**
   * Gives up to three messages per unit: invalid source, empty script, and a target that is set
   * but invalid; a null target adds none. Unit #2 with an empty script and a bad target gives two
   * lines.
   */
  private List collectValidationErrors() {
    final List errorMessages = new ArrayList<>();
    for (final NumberedUnit sourceNumbered : (List<NumberedUnit>)units) {
      if (!sourceNumbered.getUnit().isSourceValid()) {
        errorMessages.add("The IntelliShell Script Source of unit #" + sourceNumbered.getUnitNumber() + " is invalid.");
      }
      if (StringUtils.isEmpty(sourceNumbered.getUnit().getScript())) {
        errorMessages.add("The source script of unit #" + sourceNumbered.getUnitNumber() + " is invalid.");
      }
      final ScriptTarget target = sourceNumbered.getUnit().getTarget();
      if (null != target && !target.isValid()) {
        errorMessages.add("The IntelliShell Script Target File of unit #" + sourceNumbered.getUnitNumber() + " is invalid.");
      }
    }

    return errorMessages;
  }

  /**
   * Returns true at once when every unit is valid; otherwise lists the errors in a warning and
   * returns true only if the dialog result is Window.OK.
   */
  private Boolean confirmSaveWithInvalidUnits() {
    final List errors = collectValidationErrors();
    if (!errors.isEmpty()) {
      final String message = "The following IntelliShell script units have invalid configurations that cannot be saved.\n\n"
          + ((List<String>)errors).stream().collect(Collectors.joining("\n")) +
          "\nThese IntelliShell script units will be saved, but it will not be possible to run them until you change the configurations.\n\nDo you want to continue?";

      return MessageDialogs.openNotice(getShell(), "Save IntelliShell script task", message, MessageDialog.WARNING,
          "IntelliShellScriptTab::executeDialog", new String[] {
              IDialogConstants.OK_LABEL,
              IDialogConstants.CANCEL_LABEL
          }, 0, 1) == Window.OK;
    }

    return true;
  }

  /**
   * The first two checks each return one message and stop; only when every unit's source
   * connection is found are the per-unit errors added.
   */
  private List validateForSave() {
    final List errorsMessages = new ArrayList();

    if (units.isEmpty()) {
      return Collections.singletonList("You need to configure at least one IntelliShell script unit.");
    }

    // A unit whose source connection id is not found in the ConnectionManager fails this check.
    if (((List<NumberedUnit>) units).stream().anyMatch(u -> ConnectionManager.getInstance().getConnection(u.getUnit().getSource().getConnectionId()) == null)) {
      return Collections.singletonList("One or more connections used by this IntelliShell Script operation is no longer saved in the Connection Manager.");
    }

    final List unitErrors = collectValidationErrors();
    errorsMessages.addAll(unitErrors);
    return errorsMessages;
  }

  /**
   * The count equals the number of units; it is passed as the number of items the job will handle.
   */
  private Boolean confirmRun() {
    final int toBeExported = (int) ((List<NumberedUnit>) units).stream().map(NumberedUnit::getUnit).count();
    return ResetShortcutListener.confirm(getShell(), toBeExported, OperationType.JOB_EXECUTION);
  }

  /**
   * Same empty and connection checks as for saving, without the per-unit errors, so invalid units
   * reach confirmRun.
   */
  private List validateForRun() {
    final ArrayList errorMessages = new ArrayList();

    if (units.isEmpty()) {
      return Collections.singletonList("You need to configure at least one IntelliShell script unit.");
    }

    if (((List<NumberedUnit>) units).stream().anyMatch(u -> ConnectionManager.getInstance().getConnection(u.getUnit().getSource().getConnectionId()) == null)) {
      return Collections.singletonList("One or more connections used by this IntelliShell Script operation is no longer saved in the Connection Manager.");
    }

    return errorMessages;
  }

  private Composite buildOverview(final CTabFolder tabFolder) {
    final Composite composite = new Composite(tabFolder, SWT.NONE);
    composite.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
    composite.setLayout(LayoutBuilder.create().margins(8, 8, 5, 8).build());
    final Label label = new Label(composite, SWT.BEGINNING);
    label.setText("IntelliShell Script units");
    label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
    final Label hintLabel = new Label(composite, SWT.BEGINNING);
    hintLabel.setText("Add, edit units by using the toolbar.");

    buildUnitTree(composite);

    return composite;
  }

  /**
   * True when the selected folder tab is at index 0, which is the overview.
   */
  private boolean isOverviewSelected() {
    final int index = tabFolder.indexOf(tabFolder.getSelection());
    return (0 == index);
  }

  @Override
  public TaskPanel getTask() {
    return task;
  }

  private void buildUnitTree(final Composite parent) {
    final UnitToolBar unitToolBar = new UnitToolBar(this, parent, SWT.NONE);
    unitToolBar.setBackground(Theme.getColor("primary-background", parent.getBackground()));
    unitToolBar.setForeground(Theme.getColor("text", parent.getForeground()));
    unitToolBar.setLayout(LayoutBuilder.fillDefaults().build());
    unitToolBar.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

    final Composite panelAction = new Composite(unitToolBar, SWT.NONE);
    // The tree is built inside its own composite because TreeColumnLayout must be that composite's
    // layout.
    treeViewer = new TreeViewer((Tree) WidgetFactory.TREE.create(panelAction));

    final TreeViewerColumn numberColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
    numberColumn.setLabelProvider(new NumberLabelProvider(this));
    numberColumn.getColumn().setWidth(20);

    // unit number column
    final TreeViewerColumn unitColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
    unitColumn.setLabelProvider(new UnitNumberLabelProvider());
    unitColumn.getColumn().setText("Unit #");
    unitColumn.getColumn().setWidth(40);
    ColumnViewerToolTipSupport.enableFor(unitColumn.getViewer());

    //source column
    final TreeViewerColumn sourceColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
    sourceColumn.setLabelProvider(new DelegatingStyledCellLabelProvider(new StyledTooltipLabelProvider()));
    sourceColumn.getColumn().setText("Source");
    sourceColumn.getColumn().setWidth(250);
    ColumnViewerToolTipSupport.enableFor(sourceColumn.getViewer());

    //target file path column
    final TreeViewerColumn targetFilePathColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
    targetFilePathColumn.setLabelProvider(new TargetPathLabelProvider());
    targetFilePathColumn.getColumn().setText("Target File Path");
    targetFilePathColumn.getColumn().setWidth(250);

    // layout
    final TreeColumnLayout layout = new TreeColumnLayout();
    // Each column's share of width follows its weight (1:3:36:36 of a total 76), and none is made
    // narrower than its minimum (20, 40, 400 and 300 pixels).
    layout.setColumnData(numberColumn.getColumn(), new ColumnWeightData(1, 20));
    layout.setColumnData(unitColumn.getColumn(), new ColumnWeightData(3, 40));
    layout.setColumnData(sourceColumn.getColumn(), new ColumnWeightData(36, 400));
    layout.setColumnData(targetFilePathColumn.getColumn(), new ColumnWeightData(36, 300));

    panelAction.setLayout(layout);
    panelAction.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

    treeViewer.setContentProvider(new UnitContentProvider(this));
    treeViewer.getTree().addMouseListener(new UnitMouseListener(this));

    // Edit and Remove are enabled exactly when the tree has a selection.
    treeViewer.addSelectionChangedListener(set -> {
      final boolean isEmpty = set.getStructuredSelection().isEmpty();
      this.getEditItem().setEnabled(!isEmpty);
      this.getRemoveItem().setEnabled(!isEmpty);
    });

    final ShortcutRegistry shortcutRegistry = new ShortcutRegistry();
    // The remove shortcut goes through removeSelectedUnits, so it asks for confirmation like the
    // toolbar item.
    shortcutRegistry.bind(Action2.GENERAL_REMOVE_ITEM).then(this::removeSelectedUnits);
    ShortcutBinder.bind(treeViewer.getTree(), shortcutRegistry);

    final Menu menu = new Menu(treeViewer.getTree());
    treeViewer.getTree().setMenu(menu);
    menu.addMenuListener(new UnitMenuListener(this, menu));

    treeViewer.setInput(units);

    treeViewer.refresh();
  }

  /**
   * createUnit refreshes the tree and openUnitTab selects the new tab under loading; openUnitTab
   * clears loading on return, so markDirty below marks the task changed.
   */
  public void addUnit(final ScriptSource intelliShellScriptSource) {
    this.loading = true;

    // create and open the tab for the new unit
    openUnitTab(createUnit(intelliShellScriptSource));

    loading = false;

    // mark this IntelliShell Script task as dirty
    markDirty();
  }

  /**
   * Appends a unit numbered one past the current count, so with three units the new one is #4; the
   * number is set on both the wrapper and the unit. Does not mark the task dirty.
   */
  public NumberedUnit createUnit(ScriptSource intelliShellScriptSource) {
    final ScriptJobUnit u = ScriptJobUnit.create(null, intelliShellScriptSource);
    final int unitNumber = units.size() + 1;
    final NumberedUnit number = new NumberedUnit(unitNumber, u);
    u.setUnitNumber(unitNumber);
    units.add(number);
    refreshTree();

    return number;
  }

  /**
   * Keeps only NumberedUnit elements of the tree selection, in selection order.
   */
  private List getSelectedUnits() {
    final IStructuredSelection sel = treeViewer.getStructuredSelection();
    final List units = new ArrayList<>();
    for (final Object obj : sel) {
      if (obj instanceof NumberedUnit) {
        units.add((NumberedUnit) obj);
      }
    }

    return units;
  }

  /**
   * Checks only each unit's source connection and builds one message listing the units with a
   * missing connection.
   */
  private void checkConnections() {
    boolean missing = false;

    final StringBuilder find = new StringBuilder();
    find.append("The following connections are no longer saved in the connection manager:\n\n");

    for (final NumberedUnit sourceNumbered : (List<NumberedUnit>)units) {
      final ScriptJobUnit unit = sourceNumbered.getUnit();
      final StringBuilder sb = new StringBuilder();

      //source
      if (!ConnectionManager.getInstance().hasConnection(
          unit.getSource().getConnectionId())) {
        sb.append("\tSource connection\n");
      }

      if (sb.length() > 0) {
        find.append("Unit #" + sourceNumbered.getUnitNumber() + "\n");
        find.append(sb);
        find.append("\n");
        missing = true;
      }
    }

    find.append("Functionality will be limited until working connections are provided.");

    if (missing) {
      // Posted with asyncExec so the warning opens after the current call, such as load, has
      // returned.
      WidgetUtils.asyncExec(() -> MessageDialogs.showWarning(getShell(),"Failed to find connections",find.toString()));
    }
  }

  final void editSelectedUnits() {
    for (final NumberedUnit u : ((List<NumberedUnit>)getSelectedUnits())) {
      openUnitTab(u);
    }
  }

  /**
   * Opens every unit that carries the given number; with no match nothing opens.
   */
  public void editUnitByNumber(final int unitNumber) {
    if (CollectionUtils.isNotEmpty(units)) {
      for (final NumberedUnit u : (List< NumberedUnit > ) units) {
        if (u.getUnitNumber() == unitNumber) {
          openUnitTab(u);
        }
      }
    }
  }

  /**
   * Reuses a unit's open tab; otherwise creates the editor tab, whose change callback refreshes
   * the tree and marks the task dirty.
   */
  private void openUnitTab(final NumberedUnit unit) {
    this.loading = true;

    if (unit.getTabItem() == null) {
      final UnitEditorTab panel = new UnitEditorTab(tabFolder, unit.getUnit(), () -> {
        refreshTree();
        markDirty();
      }, () -> new ExportSettings());

      final AtomicBoolean painted = new AtomicBoolean(true);
      // Relayouts the editor each time the folder paints; the listener is removed when the unit's
      // tab is disposed.
      final PaintListener relayout = e -> {
        if (!WidgetUtils.isDisposed(panel)) {
          panel.layout(true, true);
        }
        painted.set(false);
      };
      tabFolder.addPaintListener(relayout);

      final String title = tabTitle(unit.getUnitNumber());

      final CTabItem item = tabFolder.addTab(title, panel, true);

      tabFolder.setSelection(item);

      unit.setTabItem(item);

      // Disposal clears the unit's tab reference, so the next openUnitTab builds a new editor, and
      // closes the editor with force.
      item.addDisposeListener(e -> {
        unit.setTabItem(null);

        if (!tabFolder.isDisposed()) {
          tabFolder.removePaintListener(relayout);
        }

        if (AppWindow.getInstance().isAvailable()) {
          updateTitle();
        }

        panel.closeTab(true);
      });

      tabFolder.setSelection(item);

      updateHandlers(item);
    }

    tabFolder.setSelection(tabFolder.indexOf(unit.getTabItem()));

    // update the toolbar
    this.getEditItem().setEnabled(false);
    this.getRemoveItem().setEnabled(true);

    updateTitle();

    loading = false;
  }

  /**
   * Tells the window's menu handler whether the given tab holds a unit editor; does nothing when
   * the shell has no handler.
   */
  private void updateHandlers(final Widget item) {
    if (item instanceof CTabItem) {
      final CTabItem tabItem = (CTabItem) item;
      final MainMenuBuilder m = AppWindow.getInstance().getHandler(getShell());
      if (m != null) {
        m.setEditActionsEnabled((tabItem.getControl() instanceof UnitEditorTab),
            true);
        m.setEditorActive((tabItem.getControl() instanceof UnitEditorTab));
      }
    }
  }

  /**
   * Returns null when the selected tab is the overview or any tab that is not a unit editor.
   */
  public QueryBuilderPanel getSelectedPanel() {
    final Control control = tabFolder.getSelection().getControl();
    if (control instanceof UnitEditorTab) {
      return ((UnitEditorTab) control).getSelectedPanel();
    }
    return null;
  }

  private String tabTitle(final int unitNumber) {
    return "IntelliShell Script - #" + unitNumber;
  }

  /**
   * Removes first, then renumbers what is left so numbers run 1..n again: removing #2 of three
   * makes old #3 into #2 and retitles its tab "IntelliShell Script - #2".
   */
  private void removeUnits(final List numberedUnits) {
    for (final NumberedUnit numberedUnit : (List<NumberedUnit>)numberedUnits) {
      units.remove(numberedUnit);

      if (numberedUnit.getTabItem() != null) {
        // Disposing runs the tab's dispose listener, which clears the reference and closes the
        // editor.
        numberedUnit.getTabItem().dispose();
      }
    }
    for (int i = 0; i < units.size(); i++) {
      final NumberedUnit u = (NumberedUnit) units.get(i);
      final int number = i + 1;
      u.setUnitNumber(number);
      if (null != u.getUnit()) {
        u.getUnit().setUnitNumber(number);
      }
      if (u.getTabItem() != null) {
        u.getTabItem().setText(tabTitle(u.getUnitNumber()));
      }
    }

    refreshTree();
    markDirty();
    updateTitle();
  }

  /**
   * If the user declines, the units stay as they are.
   */
  private void confirmRemoveUnits(final List numberedUnits) {
    if (!MessageDialogs.confirm(getShell(),
        "Delete IntelliShell Script units",
        "This action will permanently delete the selected IntelliShell Script units.\n\nAre you sure you want to proceed?")) {
      return;
    }
    removeUnits(numberedUnits);
  }

  /**
   * Finds the unit whose editor tab is the folder's current selection; when none matches, nothing
   * happens.
   */
  private void removeCurrentUnit() {
    NumberedUnit toRemove = null;
    for (final NumberedUnit number : (List<NumberedUnit>)units) {
      final CTabItem item = number.getTabItem();
      if (item != null && item.equals(tabFolder.getSelection())) {
        toRemove = number;
        break;
      }
    }

    if (toRemove != null) {
      confirmRemoveUnits(Collections.singletonList(toRemove));
    }
  }

  final void removeSelectedUnits() {
    confirmRemoveUnits(getSelectedUnits());
  }

  /**
   * Found by label, so this text must match the label given in buildLayout; getEditItem works the
   * same way.
   */
  public ToolItem getRemoveItem() {
    return this.toolBar.getItem("Remove unit");
  }

  /**
   * Appends the job's units with numbers continuing from the current count; the units' own number
   * fields are left as they are, unlike createUnit.
   */
  public void load(final ProgressPanel item) {
    this.loading = true;
    final DTabItem tabItem = tabItemWrapper.getTab();
    if (tabItem != null && !tabItem.isDisposed()) {
      tabItem.setText(item.getName());
    }
    for (final ScriptJobUnit ru : (List<ScriptJobUnit>)job.getUnits()) {
      final NumberedUnit number = new NumberedUnit(units.size() + 1, ru);
      units.add(number);
    }
    refreshTree();
    // Runs while loading is set, so this only updates the title and does not mark the task
    // changed.
    markDirty();

    checkConnections();

    task.setTaskName(item.getName());
    loading = false;
  }

  public ToolItem getEditItem() {
    return this.toolBar.getItem("Edit unit");
  }

  /**
   * On the overview, Edit and Remove follow the tree selection; on a unit tab, Edit is off and
   * Remove acts on that unit.
   */
  final void updateToolbarState() {
    if (isOverviewSelected()) {
      final IStructuredSelection sel = treeViewer.getStructuredSelection();
      this.getEditItem().setEnabled(!sel.isEmpty());
      this.getRemoveItem().setEnabled(!sel.isEmpty());
    } else {
      this.getEditItem().setEnabled(false);
      this.getRemoveItem().setEnabled(true);
    }
  }

  @Override
  public void onModified() {
    markDirty();
  }

  @Override
  public boolean confirmClose() {
    if (unsavedChanges) {
      WidgetUtils.bringToFront(this);
      if (new ResumeTrialSelectionListener(getShell(), this.task).open() == Window.OK) {
        return true;
      }
      return !unsavedChanges;
    }
    return true;
  }

  /**
   * Marks only the first change outside loading, adding one "*" to the outer tab title unless it
   * already ends in one; updateTitle then runs in every case.
   */
  private void markDirty() {
    if (!unsavedChanges && !loading) {
      unsavedChanges = true;
      final DTabItem tabItem = tabItemWrapper.getTab();
      if (tabItem != null && !tabItem.isDisposed()) {
        final String title = tabItem.getText();
        if (null != title) {
          if (title.charAt(title.length() - 1) != '*') {
            tabItem.setText(title + "*");
          }
        }
      }
    }
    updateTitle();
  }

  private void refreshTree() {
    treeViewer.refresh();
  }

  /**
   * Stores per unit its map, number, whether its editor tab is open, and whether that tab is the
   * folder's selection, which restoreUnits reads back.
   */
  public void saveUnits(final TabPropertyBag map) {
    final List list = new ArrayList();
    for (final NumberedUnit numberedUnit : (List<NumberedUnit>)units) {
      final ScriptJobUnit unit = numberedUnit.getUnit();
      final UnitEntry entry = new UnitEntry(unit.toMap(),
          numberedUnit.getUnitNumber(),
          numberedUnit.getTabItem() != null,
          tabFolder.getSelection().equals(numberedUnit.getTabItem()));
      list.add(entry.toMap());
    }
    map.put("units", list);
  }

  /**
   * Builds the state the restoring constructor reads: tab title, task name and id, the job map,
   * the unit entries and the dirty flag.
   */
  public TabPropertyBag createStateMap() {
    final TabPropertyBag map = new TabPropertyBag();

    saveState(map);

    if (task.getTaskName() != null) {
      map.put("taskName", task.getTaskName());
    }

    if (task.getTaskId() != null) {
      map.put("taskId", task.getTaskId());
    }

    map.put("intelliShellScriptJob", job.toMap());

    saveUnits(map);

    map.put("unsavedChanges", unsavedChanges);

    return map;
  }

  /**
   * Rebuilds each unit with its saved number and reopens its tab if it was open; the unit last
   * marked selected gets focus when it has a tab.
   */
  private void restoreUnits(final TabPropertyBag settings) {
    final List list = (List) settings.get("units");
    NumberedUnit selected = null;
    final List errorUnits = new ArrayList();
    final List jobUnits = new ArrayList();
    for (final Iterator it = list.iterator(); it.hasNext();) {
      final Map map = (Map) it.next();
      final UnitEntry entry = UnitEntry.fromMap(map);
      final ScriptJobUnit elt = ScriptJobUnit.fromMap(entry.unitMap);
      jobUnits.add(elt);
      final NumberedUnit unit = new NumberedUnit(entry.unitNumber, elt);
      units.add(unit);
      if (entry.tabOpen) {
        openUnitTab(unit);
      }
      if (entry.selected) {
        selected = unit;
      }
      refreshTree();

    }
    if (!errorUnits.isEmpty()) {
      // The overview at index 0 is selected unless a saved selection maps to an open unit tab.
      tabFolder.setSelection(0);
    } else if (selected != null && selected.getTabItem() != null) {
      tabFolder.setSelection(selected.getTabItem());
    } else {
      tabFolder.setSelection(0);
    }
    // Keeps the job's units in step with the restored list.
    job.setUnits(jobUnits);

    deferUntilShown(() -> {
      if (!errorUnits.isEmpty()) {
        //show error dialog with failures
        final StringBuilder sb = new StringBuilder();
        for (final Iterator it = errorUnits.iterator(); it.hasNext();) {
          final NumberedUnit unit = (NumberedUnit) it.next();
          sb.append("- " + "IntelliShellScript" + " unit #" + unit.getUnitNumber() + " (" + unit.getUnit().getSource().getDisplayName() + ")\n");
        }
        final String text = sb.toString();

        final int buttonId = MessageDialogs.open(Display.getCurrent().getActiveShell(),
            "IntelliShellScript units restore failed",
            (parent) -> {
              final Composite comp = new Composite(parent, SWT.NONE);
              comp.setLayout(LayoutBuilder.create().build());
              final Label label = new Label(comp, SWT.WRAP);
              label.setText("The following " + "intelliShellScript" + " units could not be restored and have been automatically disabled:");
              final Text detailsText = new Text(comp, SWT.BORDER | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
              detailsText.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).hint(-1, 100).build());
              detailsText.setText(text);
              final Label noteLabel = new Label(comp, SWT.WRAP);
              noteLabel.setText("Disabled units cannot be run.");
              return comp;
            }, MessageDialog.ERROR, new String[]{
                "Remove disabled units",
                "Close"
                }, 0);

        // Button 0, "Remove disabled units", removes the listed units through removeUnits, which
        // also renumbers the rest and marks the task dirty.
        if (buttonId == 0) {
          removeUnits(errorUnits);
        }
      }
    });
  }

  /**
   * Builds a new state map on every call.
   */
  @Override
  public PropertyBag getState() {
    return createStateMap();
  }

  private void initView() {
    WidgetUtils.applyTheme(this);
    updateToolbarState();
    updateTitle();
  }

  /** On restore: the tab title of the saved state, then the task's. */
  private void initTaskPanel() {
    final PropertyBag state = CopyOperation.getCurrent();
    final DTabItem tabItem = tabItemWrapper.getTab();
    // The saved title is applied only when the state, its title and the outer tab all exist.
    if (state != null && state.get("tabTitle") != null && tabItem != null) {
      tabItem.setText((String) state.get("tabTitle"));
    }
    updateTitle();
  }

  /**
   * Stores only the outer tab's title, and only while that tab is alive.
   */
  private void saveState(final TabPropertyBag map) {
    final DTabItem tabItem = tabItemWrapper.getTab();
    if (tabItem != null && !tabItem.isDisposed()) {
      map.put("tabTitle", tabItem.getText());
    }
  }

  /** Shows the task name, with "*" while there are unsaved changes. */
  private void updateTitle() {
    final DTabItem tabItem = tabItemWrapper.getTab();
    // Leaves the title unchanged while the task has no name, so a new unsaved task keeps its
    // current text.
    if (task != null && task.getTaskName() != null && tabItem != null && !tabItem.isDisposed()) {
      tabItem.setText(task.getTaskName() + (unsavedChanges ? "*" : ""));
    }
  }

}
