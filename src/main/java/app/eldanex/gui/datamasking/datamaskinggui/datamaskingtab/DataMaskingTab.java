/*
 * Provides the tab in which a data masking job is edited and run: a task bar and toolbar sit above
 * a tab folder that holds an overview page and one closable tab per opened unit. The static
 * factories and the state-restoring constructor all go through the private constructor, which
 * binds the job, keeps a saved baseline, hooks connection callbacks and builds the layout. Dirty
 * state comes from comparing the job's map form with that baseline, and the tab title gains or
 * loses a trailing asterisk to match. Source and target connections are checked against the
 * connection manager, stored on the job as ids and cleared when their connections fire an event.
 * Open unit tabs are tracked in a map keyed by unit and are persisted as unit indices.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.ComponentOperation;
import app.eldanex.gui.ConnectionSelector;
import app.eldanex.gui.TabManager;
import t3.eldanex.gui.migration.MigrationToSqlDialog;
import t3.tasks.TaskInfo;
import app.schedule.TaskRepository;
import t3.tasks.TaskSupport;
import t3.tasks.ui.ConfirmationType;
import t3.schedule.model.ItemType;
import t3.tasks.ui.RunButtonBuilder;
import t3.tasks.ui.RunConfirmation;
import t3.schedule.ui.TaskPanel;
import t3.tasks.ui.TaskPanelBuilder;
import t3.tasks.ui.TaskTab;
import t3.schedule.ui.UnsavedChangesDialog;
import t3.utils.AppInfo;
import t3.utils.DirtyStateAware;
import t3.utils.Feature;
import t3.utils.StatefulComponent;
import t3.utils.TableListener;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionListener;
import app.utils.connman.ConnectionManager;
import t3.utils.docking.BaseTabFolder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DualConnectionComposite;
import t3.utils.ao.tabs.TabHolder;
import t3.utils.export.ExportDescribable;
import t3.utils.ClosableTab;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.state.StateMap;
import t3.utils.state.TabParams;
import t3.utils.tutorial.TutorialType;

/**
 * The constructor registers this tab as the job's mapping and as a job listener, so job change
 * events reach onChange.
 */
public class DataMaskingTab
        extends DualConnectionComposite
        implements TaskTab,
        DirtyStateAware,
        TableListener,
        StatefulComponent,
        ClosableTab {
    private static final String TAB_TITLE = "DataMaskingTab";
    /**
     * Job being edited; the reference never changes, while savedJob is replaced on save or by
     * markUnsaved.
     */
    final DataMaskingJob job;
    /**
     * Unit tabs that are currently open, keyed by unit; entries are added in createUnitTab and
     * removed when their tab item is disposed or their unit is deleted.
     */
    private final Map<DataMaskingUnit, UnitTab> unitTabs;
    /**
     * Any event the source connection delivers to this listener is handled as a disconnect,
     * whatever its kind; the target listener below behaves the same way.
     */
    private final ConnectionListener onSourceEvent = (connection) -> onSourceDisconnected();
    private final ConnectionListener onTargetEvent = (connection) -> this.onTargetDisconnected();
    /**
     * Baseline for hasChanges: a copy taken at construction or after a save; markUnsaved swaps in
     * an empty job so the tab reads as modified.
     */
    private DataMaskingJob savedJob;
    /**
     * Holder for the hosting tab item; the tab text is always read and written through it.
     */
    private final TabHolder tabItemRef;
    /**
     * The hints supply the text shown on the source and target selectors.
     */
    ExportDescribable sourceHint;
    ExportDescribable targetHint;
    ConnectionSelector sourceSelector;
    ConnectionSelector targetSelector;
    BaseTabFolder tabFolder;
    CheckboxTableViewer unitTable;
    private TaskPanel taskPanel;
    ToolItem editUnitItem;
    ToolItem removeUnitItem;
    CTabItem overviewItem;
    ToolItem addUnitItem;

    /**
     * Builds a tab for a fresh job with a random id. With a connection, that connection becomes
     * both source and target, and each (database, collection) pair with a non-blank database and a
     * non-empty collection becomes a unit; for example, pairs (db1, users) and (" ", orders) yield
     * one unit. Without a connection, a connection is preselected only when exactly one connection
     * node holds one.
     */
    public static DataMaskingTab create(
            Composite parent,
            DTabItem tabItem,
            Connection3 connection,
            List<Pair<String, String>> collections) {
        var job = new DataMaskingJob(UUID.randomUUID());

        if (connection != null) {
            var id = connection.getId();
            job.setSourceConnectionId(id);
            job.setTargetConnectionId(id);
            collections.forEach(
                    e -> {
                        final String db = e.getFirst();
                        final String collection = e.getSecond();
                        if (StringUtils.isNotBlank(db) && !Strings.isNullOrEmpty(collection))
                            job.addUnit(
                                    DataMaskingUnit.create(job, db, collection));
                    });
        } else {
            var connections = AppWindow.getInstance().getController().getConnectionNodes().stream().map(n -> n.getConnection()).filter(c -> c != null).toList();
            if (connections.size() == 1) {
                var id = connections.get(0).getId();
                job.setSourceConnectionId(id);
                job.setTargetConnectionId(id);
            }
        }

        // Passing no saved job makes the constructor take a copy of this job as the baseline, so
        // the new tab starts without a dirty marker.
        return DataMaskingTab.createWithSavedJob(parent, tabItem, job, null, null);
    }

    /**
     * Edits a copy of the given job rather than the given instance and uses a second copy as the
     * saved baseline, so the tab opens clean. It passes isNew true, so the first refreshUnits
     * loads collections without attaching mappings.
     */
    public static DataMaskingTab createFromJob(
            Composite parent,
            DTabItem tabItem,
            DataMaskingJob job,
            TaskInfo taskInfo) {
        final var copy = job.copy();
        return createTab(parent, tabItem, copy, copy.copy(), taskInfo, true);
    }

    public static DataMaskingTab createWithSavedJob(
            Composite parent,
            DTabItem tabItem,
            DataMaskingJob job,
            DataMaskingJob savedJob,
            TaskInfo taskInfo) {
        return createTab(parent, tabItem, job, savedJob, taskInfo, false);
    }

    /**
     * Calls initialize after construction and then requests the in-app data masking tutorial for
     * the tab's folder; this path registers connection listeners, unlike the state-restoring
     * constructor.
     */
    public static DataMaskingTab createTab(
            Composite parent,
            DTabItem tabItem,
            DataMaskingJob job,
            DataMaskingJob savedJob,
            TaskInfo taskInfo,
            boolean isNew) {
        var tab = new DataMaskingTab(parent, tabItem, job, savedJob, taskInfo, isNew, true);
        tab.initialize();

        TutorialType.DATA_MASKING.getInAppTutorial(tabItem.getTabFolder());

        return tab;
    }

    /**
     * registerConnectionListeners decides how connections arrive: when true, both ids are opened
     * through openConnections, whose callbacks update the selectors, hook listeners, refresh units
     * and mark the component modified; when false, the caller resolves them.
     */
    private DataMaskingTab(
            Composite parent,
            DTabItem tabItem,
            DataMaskingJob job,
            DataMaskingJob savedJob,
            TaskInfo taskInfo,
            boolean isNew,
            boolean registerConnectionListeners) {
        super(parent, SWT.NONE, null, null);

        this.tabItemRef = new TabHolder(tabItem);
        // When the tab item moves to another folder, the task panel is pointed at the new folder's
        // shell.
        tabItem.addMoveCallback((oldTabFolder, newTabFolder) -> {
            this.taskPanel.setShell(newTabFolder.getTabFolder().getShell());
        });

        // initialize job
        this.job = job;
        job.setMapping(this);
        job.addListener(this);
        // Without a saved job the current job serves as its own baseline, so hasChanges starts out
        // false.
        if (savedJob == null)
            this.savedJob = job.copy();
        else
            this.savedJob = savedJob;

        if (registerConnectionListeners)
            openConnections(
                    job.getSourceConnectionId(),
                    (Consumer<Connection3>) (connection) -> {
                        updateSourceSelector();
                        addConnectionListener(connection, onSourceEvent);
                        // refreshUnits passes !isNew, so the units of a new tab are loaded but are
                        // not given a mapping.
                        refreshUnits(isNew);
                        // addUnitItem is only assigned in buildLayout, which runs after this
                        // registration, so the item is checked before use.
                        if (WidgetUtils.isAlive(addUnitItem))
                            addUnitItem.setEnabled(connection != null);
                        markModified();
                    },
                    job.getTargetConnectionId(),
                    (Consumer<Connection3>) (connection) -> {
                        updateTargetSelector();
                        addConnectionListener(connection, onTargetEvent);
                        markModified();
                    });

        this.unitTabs = new ConcurrentHashMap<>();

        this.buildLayout(taskInfo);

        tabFolder.addSelectionListener(new TabSelectionListener(this));
    }

    /**
     * Restores a tab from saved state. The job and savedJob are rebuilt from their map forms, the
     * task is looked up by id and name, isNew is true and connection listeners are not opened
     * here. After the tab registers with the TabManager, connections are resolved later, and unit
     * tabs are rebuilt inside the source callback, after the source connection has been applied.
     */
    public DataMaskingTab(TabState state, TabParams params) {
        this(
                (Composite) params.get("parent"),
                (DTabItem) params.get("tabItem"),
                DataMaskingJob.fromMap((Map) state.get("job")),
                state.get("savedJob") != null ? DataMaskingJob.fromMap((Map) state.get("savedJob")) : null,
                (TaskInfo) TaskRepository.getInstance()
                        .findTask((UUID) state.get("taskId"), (String) state.get("taskName")),
                true,
                false);

        TabManager.getInstance().registerTab(this, this.createTask(this.taskPanel.getTaskName(), false));

        WidgetUtils.asyncExec(this::updateDirtyMarker);

        if (this.job != null) {
            this.resolveSourceLater(
                    this.job.getSourceConnectionId(),
                    (Consumer<Connection3>) conn -> {
                        this.changeSourceConnection(conn);

                        this.restoreOpenUnits(state);
                    });

            this.resolveTargetLater(
                    this.job.getTargetConnectionId(),
                    (Consumer<Connection3>) this::changeTargetConnection);
        }
    }

    /**
     * Example: with task name Job, text Job and pending changes, the text becomes Job*; once the
     * job matches the baseline again, Job* becomes Job. A text equal to the task name is never
     * stripped, so a name that itself ends in an asterisk keeps it.
     */
    private void updateDirtyMarker() {
        final var name = taskPanel.getTaskName();

        final var tabItem = tabItemRef.getTab();
        // Returns early once the tab item is gone, for example after close.
        if (WidgetUtils.isDisposed(tabItem))
            return;

        final var tabText = tabItem.getText();

        if (isDisposed())
            return;

        if (hasChanges()) {
            // Add the dirty marker unless the text already carries one
            // beyond the task name itself
            if (tabText.equals(name) || !tabText.endsWith("*"))
                tabItem.setText(tabText + "*");
        } else {
            // Remove an existing dirty marker
            if (tabText.endsWith("*") && !tabText.equals(name))
                tabItem.setText(tabText.substring(0, tabText.length() - 1));
        }
    }

    /**
     * Compares the map forms of the baseline and the current job, so any field that toMap includes
     * counts as a change; with no baseline, no change is reported.
     */
    private boolean hasChanges() {
        if (savedJob == null)
            return false;
        return !savedJob.toMap().equals(job.toMap());
    }

    /**
     * Each unit is loaded from the source connection; nothing is loaded while the source is absent
     * or not connected, as refreshUnitThen shows.
     */
    private void refreshUnits(boolean isNew) {
        for (DataMaskingUnit unit : job.getUnits())
            refreshUnit(unit, !isNew);
    }

    /**
     * Builds two stacked areas: a three-column task bar with the run-all button and the unit
     * toolbar, and a tab folder that opens on the overview page. The task panel receives callbacks
     * for validation text, task creation, saving, run-all, the dirty check and closing.
     */
    private void buildLayout(@Nullable TaskInfo taskInfo) {
        final var layout = LayoutBuilder.create().build();
        this.setLayout(layout);

        final Composite taskBarParent = new Composite(this, SWT.NONE);

        final var taskId = taskInfo != null ? taskInfo.getId() : null;
        final var taskName = taskInfo != null ? taskInfo.getName() : null;
        final var timelineId = taskInfo != null ? taskInfo.getTimelineId() : null;

        this.taskPanel = new TaskPanelBuilder()
                .taskId(taskId)
                .taskName(taskName)
                .timelineId(timelineId)
                .itemType(ItemType.DATA_MASKING)
                .pendingDescriptions(this::getPendingDescriptions)
                .unitDescriptions(this::getUnitDescriptions)
                .shell(this.getShell())
                .taskFactory(this::createTask)
                .onSaved((task) -> {
                    // After a save, the saved task's job becomes the new baseline and the tab text
                    // is reset to the plain task name, which drops any asterisk.
                    this.savedJob = task.getJob().copy();
                    final var tab = this.tabItemRef.getTab();
                    if (!tab.isDisposed())
                        tab.setText(
                                this.taskPanel.getTaskName());
                    // Re-registering ties this tab to the task instance that was just saved.
                    TabManager.getInstance().registerTab(this, task);
                    this.markModified();
                })
                .onRunAll(this::runAllUnits)
                .dirtyCheck(this::hasChanges)
                .tabHolder(tabItemRef)
                .onClose(this::close)
                .build();

        taskBarParent.setLayoutData(
                LayoutDataBuilder.create()
                        .align(SWT.FILL, SWT.FILL)
                        .grab(true, false)
                        .build());
        final var taskBarLayout = LayoutBuilder.create()
                .margins(8, 8, 5, 5)
                .columns(3)
                .equalWidth(false)
                .build();
        taskBarParent.setLayout(taskBarLayout);

        // "Run all units" button
        final var runAllButton =
                new RunButtonBuilder().text("Run all units").runAll().create(taskBarParent, SWT.NONE, taskPanel);
        runAllButton.setLayoutData(LayoutDataBuilder.create().build());
        // end "Run all units" button

        final var toolbar = (ToolBar) WidgetFactory.TOOLBAR.create(taskBarParent);
        toolbar.setLayoutData(LayoutDataBuilder.create().build());

        final var runEnabledUnitItem = new ToolItem(toolbar, SWT.PUSH);
        runEnabledUnitItem.setImage(IconLoader.load(IconName.RunSelection));
        runEnabledUnitItem.setText("Run enabled units");
        runEnabledUnitItem.setToolTipText("Run units that are enabled in the unit table");
        runEnabledUnitItem.addSelectionListener(new RunEnabledUnitsListener(this));

        addUnitItem = new ToolItem(toolbar, SWT.PUSH);
        addUnitItem.setImage(IconLoader.load(IconName.Add));
        addUnitItem.setText("Add unit");
        addUnitItem.setToolTipText("Add data masking unit");
        addUnitItem.addSelectionListener(new AddUnitListener(this));

        editUnitItem = new ToolItem(toolbar, SWT.PUSH);
        editUnitItem.setImage(IconLoader.load(IconName.Edit));
        editUnitItem.setText("Edit unit");
        editUnitItem.setToolTipText("Configure data masking configuration for this unit");
        editUnitItem.addSelectionListener(new EditUnitListener(this));
        editUnitItem.setEnabled(false);

        removeUnitItem = new ToolItem(toolbar, SWT.PUSH);
        removeUnitItem.setImage(IconLoader.load(IconName.Delete));
        removeUnitItem.setText("Remove unit");
        removeUnitItem.setToolTipText("Remove data masking unit");
        removeUnitItem.addSelectionListener(new RemoveUnitListener(this));
        removeUnitItem.setEnabled(false);

        final Composite tabParent = new Composite(this, SWT.NONE);
        tabParent.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        final var gl = LayoutBuilder.create().margins(8, 8, 0, 8).build();
        tabParent.setLayout(gl);

        this.tabFolder = WidgetUtils.createTabFolder(tabParent);
        tabFolder.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        // UnitTableListener is attached to folder selection; the constructor also adds a
        // TabSelectionListener, so both react to tab switches.
        tabFolder.addSelectionListener(new UnitTableListener(this));

        final Composite overviewPage = this.createOverviewPage(tabFolder);
        overviewItem = tabFolder.addTab("Overview", overviewPage);

        tabFolder.setSelection(overviewItem);

        // Only enable the "Add" button if there is a source selected
        addUnitItem.setEnabled(this.getSourceConnection() != null);
    }

    private Composite createOverviewPage(Composite parent) {
        return new OverviewPage(this, parent);
    }

    /**
     * Gives issue descriptions for enabled units only, while getUnitDescriptions covers every
     * unit; both feed the task panel.
     */
    private List getPendingDescriptions() {
        return this.describeUnits(this.job.getIncludedUnits());
    }

    private List getUnitDescriptions() {
        return this.describeUnits(this.job.getUnits());
    }

    /**
     * Validates the given units against the current source and target connections and keeps only
     * each issue's description; an empty list means there are no issues.
     */
    private List describeUnits(List<DataMaskingUnit> units) {
        return this.job
                .validate(this.getSourceConnection(), this.getTargetConnection(), units)
                .stream()
                .map(ValidationIssue::getDescription)
                .collect(Collectors.toList());
    }

    /**
     * Validates the enabled units first; if there is any issue, it shows the list and returns
     * without running.
     */
    final void runEnabledUnits() {
        final var units = this.job.getIncludedUnits();
        if (!this.validateUnits(units))
            return;

        this.runUnits(units);
    }

    private void runAllUnits() {
        this.runUnits(this.job.getUnits());
    }

    final void runSelectedUnits() {
        this.runUnits(this.getSelectedUnits());
    }

    /**
     * Joins all issue descriptions into the error dialog, one per line; returns true only when the
     * issue list is empty.
     */
    private boolean validateUnits(List<DataMaskingUnit> units) {
        final var issues =
                this.job.validate(this.getSourceConnection(), this.getTargetConnection(), units);
        if (!issues.isEmpty()) {
            MessageDialogs.showError(
                    this.getShell(),
                    "Failed to Run",
                    "You must correct the following issues before proceeding:\n\n"
                            + issues.stream()
                                    .map(ValidationIssue::getDescription)
                                    .collect(Collectors.joining("\n")));
            return false;
        }

        return true;
    }

    private boolean confirmRun(List units) {
        return RunConfirmation.confirm(
                this.getShell(),
                units,
                ConfirmationType.JOB_EXECUTION);
    }

    /**
     * Steps run in order: user confirmation, the feature check (which may stop the run), an
     * optional notice, then handing the job and the chosen units to the app window. Exceptions
     * from the last three steps are logged and shown; a declined confirmation returns silently.
     */
    private void runUnits(List units) {
        if (!this.confirmRun(units))
            return;
        try {
            if (!AppInfo.checkFeature(this.getShell(), Feature.DATA_MASKING))
                return;

            if (TaskSupport.shouldShowNotice())
                TaskSupport.showNotice(this.getShell());

            AppWindow.getInstance().applyDataMasking(job, units, false);
        } catch (Exception ex) {
            Logger.warn(ex);
            MessageDialogs.showError(this.getShell(), "Error during data masking", ex.getMessage(), ex);
        }
    }

    final void onUnitsChanged() {
        this.markModified();
    }

    /**
     * Re-enables Add to match the source, refreshes the table, queues a dirty-marker update and
     * marks the component modified.
     */
    private void refreshAfterChange() {
        WidgetUtils.runIfAlive(addUnitItem, () -> addUnitItem.setEnabled(this.getSourceConnection() != null));
        this.refreshUnitTable();
        WidgetUtils.asyncExec(this::updateDirtyMarker);
        this.markModified();
    }

    /**
     * Asks only when there are unsaved changes: the tab is brought forward, and the dialog's first
     * button (index 0) allows discarding. Without changes it returns true at once.
     */
    @Override
    public boolean confirmDiscard() {
        if (this.hasChanges()) {
            WidgetUtils.bringToFront(this);
            final var dialog =
                    new UnsavedChangesDialog(getShell(), taskPanel);
            return dialog.open() == 0;
        }

        return true;
    }

    /**
     * With supressWarning true the unsaved-changes prompt is skipped; closing disposes the hosting
     * tab item and returns true.
     */
    @Override
    public boolean close(boolean supressWarning) {
        if (!supressWarning)
            if (!confirmDiscard())
                return false;

        tabItemRef.getTab().dispose();
        return true;
    }

    /**
     * An empty job as baseline makes hasChanges report a difference for any job whose map differs
     * from an empty one's, so the asterisk appears even with no edit since the last save.
     */
    @Override
    public void markUnsaved() {
        savedJob = new DataMaskingJob();
        updateDirtyMarker();
        markModified();
    }

    /**
     * Only events that are a DataMaskingJob trigger a refresh; other event types are ignored.
     */
    @Override
    public void onChange(Object event) {
        if (event instanceof DataMaskingJob) refreshAfterChange();
    }

    @Override
    public TaskPanel getTaskPanel() {
        return taskPanel;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * The result is inverted: true means the user declined, so callers return when it is true.
     */
    private boolean confirmDelete() {
        return !MessageDialogs.confirm(
                this.getShell(),
                "Delete data masking units",
                "This action will permanently delete the selected data masking units.\n"
                        + "\n"
                        + "Are you sure you want to proceed?");
    }

    /**
     * Selects the overview before disposing, so the folder does not sit on a tab that is going
     * away. Each disposal fires createUnitTab's dispose listener, which drops the tab from
     * unitTabs while the app window is available.
     */
    private void disposeUnitTabs() {
        WidgetUtils.runIfAlive(
                tabFolder,
                () -> {
                    this.tabFolder.setSelection(this.overviewItem);
                    this.unitTabs
                            .values()
                            .stream()
                            .map(t -> findTabItem(tabFolder, t))
                            .forEach(Widget::dispose);
                });
    }

    /**
     * The selector switches between selecting and changing the source depending on whether a
     * source connection is set; its hint text comes from sourceHint.
     */
    private void updateSourceSelector() {
        WidgetUtils.runIfAlive(
                sourceSelector,
                () -> {
                    sourceSelector.setOperation(
                            this.getSourceConnection() == null
                                    ? ComponentOperation.SELECT_SOURCE
                                    : ComponentOperation.CHANGE_SOURCE);
                    sourceSelector.setHint(sourceHint.toDisplayString());
                });
    }

    private void updateTargetSelector() {
        WidgetUtils.runIfAlive(
                targetSelector,
                () -> {
                    targetSelector.setOperation(
                            this.getTargetConnection() == null
                                    ? ComponentOperation.SELECT_TARGET
                                    : ComponentOperation.CHANGE_TARGET);
                    targetSelector.setHint(targetHint.toDisplayString());
                });
    }

    /**
     * Detaches the listener from the old target, then accepts the new connection only if the
     * connection manager knows its id; otherwise the target and the job's target id are cleared.
     * Null clears the target without a dialog. Unit validity marks are refreshed afterwards.
     */
    final void changeTargetConnection(Connection3 connection) {
        var newConnection = connection;
        final var oldConnection = this.getTargetConnection();
        if (oldConnection != null) oldConnection.removeListener(onTargetEvent);

        if (newConnection == null || !checkConnection(newConnection)) {
            newConnection = null;
            this.job.setTargetConnectionId(null);
        } else {
            addConnectionListener(connection, onTargetEvent);
            this.job.setTargetConnectionId(connection.getId());
        }

        this.setTargetConnection(newConnection);
        this.refreshUnitStates();
        this.updateTargetSelector();
    }

    /**
     * Units without a mapping are skipped; the others have their mapping marked valid or invalid
     * according to the unit's own source check.
     */
    private void refreshUnitStates() {
        for (var unit : this.job.getUnits()) {
            var sourceRef = unit.getMapping();
            if (sourceRef == null) continue;
            if (unit.isSourceValid()) sourceRef.markValid();
            else sourceRef.markInvalid();
        }
    }

    /**
     * Same flow as the target, and it also enables or disables Add to match the outcome. If no
     * target is set afterwards, the target follows the source: choosing source A with no target
     * leaves both on A, while a rejected or null source passes null, which leaves the target
     * empty.
     */
    protected void changeSourceConnection(Connection3 connection) {
        var newConnection = connection;
        final var oldConnection = this.getSourceConnection();
        if (oldConnection != null) oldConnection.removeListener(onSourceEvent);

        if (newConnection == null || !checkConnection(newConnection)) {
            newConnection = null;
            this.job.setSourceConnectionId(null);
            this.addUnitItem.setEnabled(false);
        } else {
            addConnectionListener(newConnection, onSourceEvent);
            this.job.setSourceConnectionId(newConnection.getId());
            this.addUnitItem.setEnabled(true);
        }

        this.setSourceConnection(newConnection);
        this.refreshUnitStates();
        this.updateSourceSelector();

        // when we change source, if target is null, set to source
        if (this.getTargetConnection() == null) this.changeTargetConnection(newConnection);
    }

    /**
     * Looks up the connection's id in the connection manager; an unknown id shows an error dialog
     * and returns false.
     */
    private boolean checkConnection(Connection3 connection) {
        final var internalConnection = ConnectionManager.getInstance().findById(connection.getId());
        if (internalConnection == null) {
            MessageDialogs.showError(
                    this.getShell(),
                    "Failed to retrieve connection",
                    "This connection is not saved in the connection manager.");
            return false;
        }

        return true;
    }

    /**
     * Takes one of two paths. With a unit tab in front, that tab's unit is deleted; with the
     * overview in front, every unit selected in the table is deleted and any of their open tabs
     * are disposed. Both paths ask for confirmation, then renumber tab titles, refresh the table
     * and mark the job unsaved so the tab shows as modified.
     */
    final void deleteSelectedUnits() {
        if (tabFolder.getSelection() != overviewItem) {
            // removing a unit from within a tab
            var activeTabUnit =
                    unitTabs.entrySet().stream()
                            .filter(e -> findTabItem(tabFolder, e.getValue()) == tabFolder.getSelection())
                            .map(Map.Entry::getKey)
                            .findFirst();
            if (activeTabUnit.isEmpty()) return;

            if (this.confirmDelete()) return;

            final var unit = activeTabUnit.get();
            job.removeUnit(unit);

            final var tab = tabFolder.getSelection();
            // Switching to the overview and notifying listeners before disposal keeps
            // selection-driven state in step with the visible tab.
            tabFolder.setSelection(overviewItem);
            tabFolder.notifyListeners(SWT.Selection, null);
            if (!WidgetUtils.isDisposed(tab)) {
                tab.dispose();
                unitTabs.remove(unit);
            }
        } else {
            final var units = this.getSelectedUnits();
            if (units.isEmpty()) return;

            if (this.confirmDelete()) return;

            job.removeUnits(units);

            units.forEach(
                    unit -> {
                        final var unitTab = unitTabs.get(unit);
                        if (unitTab != null) {
                            final var cTabItem = findTabItem(tabFolder, unitTab);
                            if (cTabItem != null) {
                                cTabItem.dispose();
                                unitTabs.remove(unit);
                            }
                        }
                    });
        }

        this.updateTabTitles();
        unitTable.refresh();
        this.markUnsaved();
    }

    /**
     * Renumbers open tabs by their 1-based position in the job: with units A, B and C open and A
     * removed, C's tab changes from #3 to #2.
     */
    private void updateTabTitles() {
        unitTabs.forEach(
                (unit, unitTab) -> {
                    final var item = findTabItem(tabFolder, unitTab);
                    if (WidgetUtils.isDisposed(item))
                        return;

                    item.setText(
                            "Data Masking Unit #"
                                    + (job.getUnits().indexOf(unit) + 1));
                });
    }

    /**
     * Needs the feature and a source connection, then lets the user pick collections from the
     * source; only button 0 proceeds. New units are appended after the existing ones, and a
     * missing target is first set to the source.
     */
    final void addUnits() {
        if (!AppInfo.checkFeature(this.getShell(), Feature.DATA_MASKING)) return;

        var connection = this.getSourceConnection();
        if (connection == null) return;

        final var shell = this.getShell();
        final var dialog = new MigrationToSqlDialog(shell, connection);
        dialog.setShowOptions(false);

        if (dialog.open() != 0) return;

        final var newUnits =
                dialog
                        .getSelectedCollections()
                        .stream()
                        .map(e ->
                                DataMaskingUnit.create(job, e.getDatabase(), e.getCollection()))
                        .collect(Collectors.toList());

        var targetConn = this.getTargetConnection();
        if (targetConn == null) {
            changeTargetConnection(connection);
        }
        insertUnits(newUnits, job.getUnits().size());
    }

    /**
     * Inserts the units into the job at the given index, then loads each one and opens a tab for
     * it, but only while the unit table's control is alive.
     */
    final void insertUnits(List units, int index) {
        this.job.addUnits(units, index);
        WidgetUtils.runIfAlive(
                unitTable.getControl(),
                () -> units.forEach(unit -> this.refreshAndOpenUnit((DataMaskingUnit) unit)));
    }

    private void refreshAndOpenUnit(DataMaskingUnit unit) {
        this.refreshUnitThen(unit, true, this::openUnitTab);
    }

    private void refreshUnit(DataMaskingUnit unit, boolean connect) {
        this.refreshUnitThen(unit, connect, null);
    }

    /**
     * Loads the unit's source collection through the source connection; when the source is absent
     * or not connected, nothing is loaded and the finalizer never runs, so no tab opens. In the
     * load callback the reference is wrapped, attached as the unit's mapping when connect is set,
     * and the finalizer is queued through WidgetUtils.asyncExec.
     */
    private void refreshUnitThen(DataMaskingUnit unit, boolean connect, Consumer<DataMaskingUnit> finalizer) {
        final var connectionId = this.getSourceConnection();
        if (connectionId == null || !connectionId.isConnected()) return;

        TaskSupport.loadCollection(
                this,
                connectionId,
                unit.getSource().getDatabase(),
                unit.getSource().getCollection(),
                (ref, types) -> {
                    final var sourceRef = new SourceCollectionRef(ref);
                    if (connect) unit.setMapping(sourceRef);

                    if (finalizer != null) WidgetUtils.asyncExec(() -> finalizer.accept(unit));
                });
    }

    /**
     * Requires the feature, a non-empty table selection and a source connection, showing an error
     * dialog if the source is missing; then opens or brings forward a tab for each selected unit,
     * ending on the last one.
     */
    final void editSelectedUnits() {
        if (!AppInfo.checkFeature(this.getShell(), Feature.DATA_MASKING)) return;

        final var units = this.getSelectedUnits();
        if (units.isEmpty()) return;

        var connection = this.getSourceConnection();
        if (connection == null) {
            MessageDialogs.showError(
                    this.getShell(),
                    "No MongoDB Source Connection",
                    "Please select a MongoDB source connection before editing a unit");
            return;
        }

        this.openUnitTabs(units);
    }

    /**
     * Reuses the unit's open tab if it has one, otherwise creates it; the tab is then selected and
     * a Selection event is sent by hand, because SWT's setSelection alone does not notify
     * listeners.
     */
    private void openUnitTab(DataMaskingUnit unit) {
        var unitTab = unitTabs.get(unit);
        if (unitTab == null) unitTab = createUnitTab(unit);

        var item = findTabItem(tabFolder, unitTab);
        if (item != null) {
            tabFolder.setSelection(item);
            tabFolder.notifyListeners(SWT.Selection, null);
        }
        this.markModified();
    }

    private void openUnitTabs(List units) {
        units.forEach(unit -> this.openUnitTab((DataMaskingUnit) unit));
    }

    /**
     * Scans the folder's items in order, matching by control identity and skipping disposed items;
     * returns null for a null child or when nothing matches.
     */
    private CTabItem findTabItem(CTabFolder tabFolder, Control child) {
        if (child == null) return null;

        for (final var tabItem : tabFolder.getItems())
            if (!WidgetUtils.isDisposed(tabItem) && tabItem.getControl() == child)
                return tabItem;

        return null;
    }

    private TaskInfo createTask(String name, boolean forPersistence) {
        return new TaskInfo(name, job.copy());
    }

    /**
     * Creates a closable item titled by the unit's 1-based position, so the third unit gives Data
     * Masking Unit #3. Its dispose listener removes the tab from unitTabs by value and marks the
     * component modified, but only while the app window is available.
     */
    private UnitTab createUnitTab(DataMaskingUnit unit) {
        var item = WidgetUtils.createTabItem(tabFolder, SWT.NONE);
        item.setShowClose(true);

        var dataMaskingUnitTab = new UnitTab(tabFolder, unit, this);
        item.setText(
                "Data Masking Unit #"
                        + (job.getUnits().indexOf(unit) + 1));
        item.setControl(dataMaskingUnitTab);
        item.addDisposeListener(
                (event) -> {
                    if (AppWindow.getInstance().isAvailable()) {
                        unitTabs.values().remove(dataMaskingUnitTab);
                        this.markModified();
                    }
                });
        unitTabs.put(unit, dataMaskingUnitTab);

        return dataMaskingUnitTab;
    }

    /**
     * Casts each selected table element to DataMaskingUnit; an empty selection yields an empty
     * list.
     */
    final List getSelectedUnits() {
        return (List) unitTable.getStructuredSelection()
                .toList()
                .stream()
                .map(DataMaskingUnit.class::cast)
                .collect(Collectors.toList());
    }

    private void refreshUnitTable() {
        if (WidgetUtils.isAlive(unitTable.getTable()))
            WidgetUtils.runIfAlive(unitTable.getTable(), () -> unitTable.refresh());
    }

    /**
     * Null connections are ignored. Listener removal is tied to this composite's disposal, so the
     * connection stops calling into the tab once it is disposed.
     */
    private void addConnectionListener(Connection3 connection, ConnectionListener listener) {
        if (connection == null) return;

        connection.addListener(listener);
        addDisposeListener((event) -> connection.removeListener(listener));
    }

    /**
     * Clears the target from both the tab and the job and resets the selector to its select state;
     * open unit tabs stay, unlike on a source disconnect.
     */
    private void onTargetDisconnected() {
        final var targetConnection = this.getTargetConnection();
        if (targetConnection != null) targetConnection.removeListener(onTargetEvent);

        this.setTargetConnection(null);
        this.job.setTargetConnectionId(null);

        WidgetUtils.runIfAlive(
                targetSelector, () -> targetSelector.setOperation(ComponentOperation.SELECT_TARGET));
        WidgetUtils.runIfAlive(targetSelector, () -> targetSelector.setHint(targetHint.toDisplayString()));
    }

    /**
     * Losing the source also closes every open unit tab, after the source is cleared and the
     * selector is reset.
     */
    private void onSourceDisconnected() {
        final var sourceConnection = this.getSourceConnection();
        if (sourceConnection != null) sourceConnection.removeListener(onSourceEvent);

        this.setSourceConnection(null);
        this.job.setSourceConnectionId(null);

        WidgetUtils.runIfAlive(
                sourceSelector, () -> sourceSelector.setOperation(ComponentOperation.SELECT_SOURCE));
        WidgetUtils.runIfAlive(sourceSelector, () -> sourceSelector.setHint(sourceHint.toDisplayString()));

        this.disposeUnitTabs();
    }

    /**
     * Writes everything the state-restoring constructor reads back: the job and savedJob as maps,
     * the task name and id when present, open unit indices and the selected tab index, along with
     * connection info and the job id.
     */
    @Override
    public final StateMap saveState() {
        TabState state = new TabState();

        final String taskName = this.taskPanel.getTaskName();
        if (taskName != null) state.put("taskName", taskName);

        if (this.taskPanel.getTaskId() != null) state.put("taskId", this.taskPanel.getTaskId());

        state.put("job", this.job.toMap());

        if (this.savedJob != null) state.put("savedJob", this.savedJob.toMap());

        this.storeConnectionInfo(state);
        this.saveOpenUnits(state);
        state.put("dataMaskingJobId", this.job.getId());

        // The index counts the overview tab, and restoreOpenUnits reapplies it.
        state.put("selectedTabIndex", this.tabFolder.getSelectionIndex());

        return state;
    }

    /**
     * Stores the job index of each tab's unit, in folder order. A tab whose control is not a
     * UnitTab fails the cast, is logged and skipped, and units no longer in the job give -1 and
     * are dropped. For example, tabs Overview, unit #3 and unit #1 store [2, 0].
     */
    private void saveOpenUnits(TabState state) {
        final List list = new ArrayList<>();
        Arrays.stream(this.tabFolder.getItems())
                .forEach(
                        tab -> {
                            UnitTab dataMaskingUnitTab = null;
                            try {
                                dataMaskingUnitTab = (UnitTab) tab.getControl();
                            } catch (Exception e) {
                                Logger.error("Error capturing open configuration", e);
                            }

                            if (dataMaskingUnitTab != null) {
                                int index =
                                        job.getUnits().indexOf(dataMaskingUnitTab.getUnit());
                                if (index >= 0) list.add(index);
                            }
                        });
        state.put("openUnits", list);
    }

    /**
     * Recreates tabs for the saved indices in order without selecting them, then restores the
     * selected folder index, falling back to 0, the first tab, when none was saved. For example,
     * [2, 0] reopens the third and then the first unit.
     */
    private void restoreOpenUnits(TabState state) {
        for (Integer integer : (List<Integer>) state.get("openUnits"))
            createUnitTab(job.getUnits().get(integer));

        final Object index = state.get("selectedTabIndex");
        if (index instanceof Integer)
            this.tabFolder.setSelection((Integer) index);
        else this.tabFolder.setSelection(0);
    }
}
