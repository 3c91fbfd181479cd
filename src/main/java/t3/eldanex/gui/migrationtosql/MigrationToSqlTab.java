/*
 * Builds an SWT tab that edits a MigrationJob, which is a list of export units that each turn one
 * source collection into SQL, and lets the user run, save, load and schedule it. The public static
 * factories and the state-restoring constructor all go through one private constructor. That
 * constructor wires the task form, the header toolbars, an overview tab at index 0 and one
 * closable tab per opened unit, tracked in openTabs. Edits change job in place and call
 * requestRefresh, and refreshIfPending turns the pending flag into one title update, with an
 * asterisk when job's map form differs from savedJob's. The target JDBC session opens
 * asynchronously, and its callbacks return to the UI thread before setTargetConnection or
 * disconnectTarget updates the job and the settings panel.
 */
package t3.eldanex.gui.migrationtosql;

import com.google.common.base.Strings;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipError;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.pmw.tinylog.Logger;

import t3.common.license.notice.LicenseNotices;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.TabManager;
import t3.schedule.MigrationToSqlTask;
import app.schedule.TaskRepository;
import t3.schedule.ui.ExecutionAction;
import t3.schedule.ui.ExecutionGuard;
import t3.schedule.model.ItemType;
import t3.schedule.ui.SettingsItem;
import t3.schedule.ui.TaskForm;
import t3.schedule.ui.TaskFormBuilder;
import t3.schedule.ui.TaskTabContent;
import t3.schedule.ui.TaskToolbar;
import t3.schedule.ui.ToolbarBuilder;
import t3.schedule.ui.UnsavedChangesDialog;
import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.b.ConnectionSettings;
import jdbc.JdbcSession;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.FileDialogFilters;
import t3.utils.HelpLinks;
import t3.utils.JsonUtils;
import t3.utils.RefreshableTab;
import t3.utils.StatefulTab;
import t3.utils.ToolBarHost;
import app.utils.connman.Connection3;
import app.utils.connman.ProductLicense;
import app.utils.connman.SqlOperation;
import t3.utils.ErrorMessages;
import t3.utils.gui.ActionProvider;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.sqlexport.ExportMapper;
import t3.utils.sqlexport.ExportResult;
import t3.utils.sqlexport.ExportUnit;
import t3.utils.sqlexport.MappingBuilder;
import t3.utils.sqlexport.MigrationJob;
import t3.utils.sqlexport.ValidationIssue;
import t3.utils.sqlexport.model.MongoCollection;
import t3.utils.sqlexport.model.SqlIdentifier;
import t3.utils.sqlexport.mongomappings.MappingFlag;
import t3.utils.sqlexport.mongomappings.MongoMapping;
import t3.utils.sqlexport.writers.SqlWriter;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import t3.utils.tutorial.TutorialType;
import t3.utils.docking.Alerts;
import t3.utils.docking.BaseTabFolder;
import t3.utils.docking.FileDialogBuilder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.ConnectedTabBase;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.TabHolder;

/**
 * Tab for configuring and running a migration to SQL.
 */
public final class MigrationToSqlTab extends ConnectedTabBase
        implements TaskTabContent, ToolBarHost, StatefulTab, RefreshableTab, ActionProvider {
    /**
     * The outer tab item this panel lives in. Its text shows the task name plus an asterisk when
     * there are unsaved changes, and close() shuts the tab by disposing it.
     */
    private TabHolder headerBar;

    /**
     * Built in initUi. It holds the task's id, name and parent and sends the save, run, export,
     * load and dirty-check actions back to methods here, so it must exist before updateTitle or
     * hasUnsavedChanges runs.
     */
    TaskForm taskForm;
    Composite contentPane;

    /** Panel showing the target connection settings. */
    SourceView sourceView;

    /** Source connection selector. */
    SourceSelector sourceSelector;

    /** Tabs for the overview and the opened units. */
    private BaseTabFolder unitTabs;

    /** Unit table. */
    CheckboxTableViewer unitTable;

    /** Target SQL connection. */
    JdbcSession targetConnection;

    /** Cached list of available tables in the target SQL connection. */
    private List availableTables;

    /**
     * Baseline for hasUnsavedChanges. When it is null the tab never reports unsaved changes, as
     * with jobs from createForConnection until a save, a load or resetJob.
     */
    private MigrationJob savedJob;
    /**
     * The working job that every edit changes. loadJobFromFile replaces this instance, so code
     * should read the field each time rather than keep its own reference.
     */
    MigrationJob job;

    // Open unit tabs, keyed by their export unit.
    final Map openTabs;
    /**
     * Set by requestRefresh and cleared by refreshIfPending with getAndSet, so any number of edits
     * between two checks collapse into one title update.
     */
    private final AtomicBoolean refreshPending;

    /** Overview panel. */
    private OverviewPanel overviewTab;

    private static final String TAB_NAME = "MigrationToSqlTab"; // NON-NLS

    /**
     * Starts an unsaved job in Documents/migration under the user's home and adds one unit per
     * pair with a non-blank database and a non-empty collection. Only the database is checked with
     * isNotBlank, so a whitespace-only collection still passes. Example: ("shop","orders") and ("
     * ","x") give one unit. A null connection gives an empty job with no source id, and the null
     * baseline means no asterisk appears until the first save.
     */
    public static MigrationToSqlTab createForConnection(final Composite parent, final DTabItem tabItem, final Connection3 sourceConnection, final List<Pair<String, String>> collections) {
        final MigrationJob job = new MigrationJob();
        job.setDirectory(System.getProperty("user.home") + File.separator + "Documents" + File.separator + "migration");
        if (null != sourceConnection) {
            job.setSourceConnectionId(sourceConnection.getId());
            for (final Pair<String, String> c : collections) {
                final String database = c.getFirst();
                final String collection = c.getSecond();
                if (StringUtils.isNotBlank(database) && !Strings.isNullOrEmpty(collection)) {
                    job.addUnit(ExportUnit.create(job, database, collection));
                }
            }
        }

        return create(parent, tabItem, job, null, null);
    }

    /**
     * The tab edits one copy and compares against a second, both taken from the caller's job.
     * Edits therefore never reach the caller's instance, and the title starts without an asterisk.
     */
    public static MigrationToSqlTab openJob(final Composite parent, final DTabItem tabItem, final MigrationJob job, final MigrationToSqlTask scheduledTask) {
        // Monitor a copy of the saved job to prevent the UI changes to propagate.
        final MigrationJob savedJob = job.copy();
        return create(parent, tabItem, savedJob, savedJob.copy(), scheduledTask);
    }

    /**
     * Passes fromLayout true, so the source and target connect right away. initialize runs only
     * after the constructor has finished, and then the in-app tutorial for this feature is
     * requested on the tab's folder.
     */
    public static MigrationToSqlTab create(final Composite parent, final DTabItem tabItem, final MigrationJob job, final MigrationJob savedJob, final MigrationToSqlTask scheduledTask) {
        final MigrationToSqlTab tab = new MigrationToSqlTab(parent, tabItem, job, savedJob, scheduledTask, true);
        tab.initialize();
        TutorialType.MIGRATION_TO_SQL.getInAppTutorial(tabItem.getTabFolder());
        return tab;
    }

    private MigrationToSqlTab(final Composite parent, final DTabItem tabItem, final MigrationJob job, final MigrationJob savedJob, final MigrationToSqlTask scheduledTask, final boolean fromLayout) {
        super(parent, SWT.NONE, null);

        headerBar = new TabHolder(tabItem);
        // When the tab is dragged to another folder, the form is refreshed for the new shell.
        // taskForm is read only when a move happens, which is after initUi has assigned it.
        tabItem.addMoveCallback((old, current) -> taskForm.refreshFor(current.getTabFolder().getShell()));

        this.job = job;
        this.savedJob = savedJob;
        this.setConnectionId(job.getSourceId());

        openTabs = new HashMap();
        availableTables = Collections.emptyList();
        refreshPending = new AtomicBoolean(false);

        // Started before the widgets are built. The timer is cancelled by the dispose listener it
        // registers, so it ends with the tab.
        startPeriumUiUpdate();

        initUi(scheduledTask);

        // Hook up the connections right away
        if (fromLayout) {
            // Only fresh tabs connect here. The restoring constructor passes false and uses
            // restoreConnectionLater and deferUntilShown instead, so nothing connects before that
            // tab is set up.
            final UUID sourceId = job.getSourceId();
            if (sourceId != null) openConnection(sourceId, (Consumer<Connection3>) sourceSelector::setConnection, "source");

            // A target connect is tried only when the job asks for it and has a target id.
            // forUpdate false means a connection missing from the license registry raises an error
            // dialog.
            if (job.shouldConnectTarget()) {
                if (job.getTargetId() != null) {
                    connectTarget(false);
                }
            }
        }
    }

    /**
     * Resamples every unit's mapping from the source and marks the tab modified. While the source
     * is disconnected, each unit is skipped.
     */
    public void reload() {
        loadUnits(job);
        markModified();
    }

    /**
     * Rebuilds a tab from captureState output: "job" is required, "savedJob" is optional, and the
     * task is looked up by id and name. After the private constructor it registers with
     * TabManager, sets the title, reopens unit tabs and selects the saved tab index.
     * "selectedTabIndex" is unboxed to int, so the state must contain it; captureState always
     * writes it.
     */
    MigrationToSqlTab(final MigrationState state, final ParamMap params) {
        this((Composite) params.get("parent"), (DTabItem) params.get("tabItem"),
                MigrationJob.fromMap((Map<String, Object>) state.get("job")),
                state.get("savedJob") != null ? MigrationJob.fromMap((Map<String, Object>) state.get("savedJob")) : null,
                (MigrationToSqlTask) TaskRepository.getInstance().findTask((UUID) state.get("taskId"), (String) state.get("taskName")),
                false
        );

        // upgrade false only copies the job, so the units stay as they are.
        TabManager.getInstance().registerTab(this, createTask(taskForm.getName(), false));

        updateTitle();

        // Tabs are reopened before the selection is restored, so the saved index points into the
        // rebuilt list of tab items.
        restoreOpenTabs(state);

        final int tabIndex = (int) state.get("selectedTabIndex"); // NON-NLS

        unitTabs.setSelection(tabIndex);

        // When the source reconnects, every open unit tab applies the connection again. The target
        // connect waits until the tab is shown and uses forUpdate true, so a missing connection is
        // ignored without a dialog.
        restoreConnectionLater(state, (Consumer<Connection3>) c -> {
            sourceSelector.setConnection(c);
            for (final UnitTab tab : (Collection<UnitTab>) openTabs.values()) {
                tab.applyConnection(true);
            }
        }, "source");

        deferUntilShown(() -> {
            if (job.shouldConnectTarget()) {
                connectTarget(true);
            }
        });
    }

    /**
     * All the work runs later on the UI thread through asyncExec, and the target id is read once
     * up front. If the license registry no longer knows the connection, the method returns and
     * shows an error only when forUpdate is false. The success and failure callbacks go back to
     * the UI thread before touching widgets. On failure, disconnectTarget clears the session and
     * the job's target id before the error dialog appears.
     */
    private void connectTarget(final boolean forUpdate) {
        final AppWindow appWindow = AppWindow.getInstance();
        final UUID targetId = job.getTargetId();
        WidgetUtils.asyncExec(() -> {
            if (targetId == null) {
                return;
            }

            if (!ProductLicense.getInstance().hasConnection(targetId)) {
                if (!forUpdate) {
                    MessageDialogs.showError(
                            appWindow.getShell(),
                            ErrorMessages.connectionLostTitle("target SQL"),
                            ErrorMessages.connectionLostMessage("target SQL")
                    );
                }
                return;
            }

            appWindow.openSqlConnection(
                    targetId,
                    connection -> WidgetUtils.asyncExec(() -> {
                        setTargetConnection((JdbcSession) connection);
                        // The overview panel may be gone by the time this async callback runs, so
                        // it is refreshed only while it is alive.
                        if (!WidgetUtils.isDisposed(overviewTab)) {
                            overviewTab.refreshTarget();
                        }
                    }),
                    throwable -> WidgetUtils.asyncExec(() -> {
                        disconnectTarget();

                        MessageDialogs.showError(
                                appWindow.getShell(),
                                ErrorMessages.connectFailedTitle("target SQL"),
                                ErrorMessages.connectFailedMessage("target SQL")
                        );
                    })
            );
        });
    }

    public Connection3 getSourceConnection() {
        return sourceSelector.getConnection();
    }

    public JdbcSession getTargetConnection() {
        return targetConnection;
    }

    /**
     * Replaces the baseline with a blank job, so any unit or setting in the working job now counts
     * as unsaved. The title changes on the next pending refresh.
     */
    @Override
    public void resetJob() {
        savedJob = new MigrationJob();
        requestRefresh();
    }

    @Override
    public boolean allowsDuplicate() {
        return false;
    }

    /**
     * markModified runs at once, while the title update waits for refreshIfPending.
     */
    final void requestRefresh() {
        refreshPending.set(true);
        markModified();
    }

    /**
     * Skipped for unnamed tasks and disposed widgets. Example: task "Nightly" with edits shows
     * "Nightly*", and after a save it shows "Nightly".
     */
    private void updateTitle() {
        if (taskForm.getName() == null || isDisposed()) return;
        boolean unsaved = hasUnsavedChanges();

        if (unsaved) headerBar.getTab().setText(taskForm.getName() + "*");
        else headerBar.getTab().setText(taskForm.getName());
    }
    /**
     * Compares the map forms of the two jobs, not the objects, so a job that is edited and then
     * edited back counts as clean. A null baseline or an unnamed task both give false.
     */
    private boolean hasUnsavedChanges() {
        if (savedJob == null) return false;
        if (taskForm.getName() == null) return false;
        return ((savedJob.toMap().equals(job.toMap())) == false);
    }

    /**
     * The timer first fires after 500 ms and then every 500 ms on its own thread. Because it is a
     * daemon thread, it does not keep the JVM alive.
     */
    private void startPeriumUiUpdate() {
        final Timer timer = new Timer("Migration To SQL Tab - Periodic Update", true);
        timer.schedule(new PeriodicUpdateTask(this, timer),  500, 500);
        addDisposeListener(e -> timer.cancel());
    }

    /**
     * getAndSet clears the flag atomically. A request that arrives during the update sets the flag
     * again and is handled on the next check instead of being lost.
     */
    final void refreshIfPending() {
        if (refreshPending.getAndSet(false)) {
            WidgetUtils.runIfAlive(refreshPending, this::updateTitle);
        }
    }

    /**
     * Builds the task form, then a header row with the run toolbar and a settings entry, then the
     * tab folder whose first tab is the overview.
     */
    private void initUi(@Nullable final MigrationToSqlTask scheduledTask) {
        setLayout(LayoutBuilder.create().build());

        // Each value comes from the scheduled task or is null, so a new tab has no id, name or
        // parent until it is first saved.
        final UUID id = scheduledTask != null ? scheduledTask.getId() : null;
        final String name = scheduledTask != null ? scheduledTask.getName() : null;
        final UUID parentID = scheduledTask != null ? scheduledTask.getParentId() : null;

        taskForm = new TaskFormBuilder()
                .withId(id)
                .withName(name)
                .withParentId(parentID)
                .withType(ItemType.MIGRATION_TO_SQL)
                .withSaveCheck(this::confirmSaveJob)
                .withWarnings(this::getAllWarnings)
                .withWarningsCallback(this::getSelectedWarnings)
                .withShell(this.getShell())
                // The task panel's flag means "save as a new task", not an upgrade: a saved task keeps its units.
                .onCreate((taskName, asNew) -> createTask(taskName, false))
                .onDuplicate(this::duplicateTask)
                .onSaved(savedTask -> {
                    // The baseline becomes a copy of the saved job, so later edits to job show up
                    // as unsaved again. The tab is then registered again with the saved task, and
                    // the header loses its asterisk.
                    savedJob = savedTask.getJob().copy();
                    final DTabItem tab = headerBar.getTab();
                    if (!tab.isDisposed()) {
                        tab.setText(taskForm.getName());
                    }
                    TabManager.getInstance().registerTab(this, savedTask);
                    markModified();
                })
                .onRunCheck(this::confirmRunAllUnits)
                .onRunHandler(this::confirmRunSelectedUnits)
                .onGenerate(this::getOverviewMappings)
                .onExport(this::getSelectedMappings)
                .onLoad(this::loadJobFromFile)
                .onSaveFile(this::saveJobToFile)
                .onDirtyCheck(this::hasUnsavedChanges)
                .withHeader(headerBar)
                .onClose(this::close)
                .build();

        // context bar
        final Composite headerPane = new Composite(this, SWT.NONE);
        headerPane.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        headerPane.setLayout(LayoutBuilder.create().margins(8, 5).columns(2).build());

        final List<SettingsItem> settings = new ArrayList<>();
        // The dialog is told whether any selected unit already has a target. On OK, the preference
        // is stored in the job and every open unit tab applies it.
        settings.add(new SettingsItem("General export settings", IconLoader.load(IconName.CogWheel), event -> {
            final GeneralSettingsDialog dialog = new GeneralSettingsDialog(
                    getShell(), job.getPreference(),
                    getSelectedUnits().stream().anyMatch(ExportUnit::hasTarget)
            );

            if (dialog.open() == Window.OK) {
                final boolean preference = dialog.getPreference();

                job.setPreference(preference);
                for (final UnitTab tab : (Collection<UnitTab>) openTabs.values()) {
                    tab.applyGeneralSetting(preference);
                }
            }
        }));

        final TaskToolbar rowToolbar =
                new ToolbarBuilder()
                        .withRunActions()
                        .runAllLabel("Run migration")
                        .runSelectedLabel("Run selected units")
                        .extraItems(settings)
                        .build()
                        .create(headerPane, SWT.NONE, taskForm);

        rowToolbar.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.FILL).build());
        // When the toolbar resizes, the whole tab and its children are laid out again. The
        // disposed check keeps a late callback from touching a dead widget.
        rowToolbar.onResize(() -> {
            if (!isDisposed()) {
                layout(true, true);
            }
        });

        final ToolBar columnToolbar = (ToolBar) WidgetFactory.TOOLBAR.create(headerPane);

        columnToolbar.setLayoutData(
                LayoutDataBuilder.create().align(SWT.END, SWT.FILL).build()
        );
        columnToolbar.setLayout(LayoutBuilder.fillDefaults().build());

        final Composite tabPane = new Composite(this, SWT.NONE);
        tabPane.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        tabPane.setLayout(LayoutBuilder.create().margins(8, 8, 5, 8).build());

        unitTabs = WidgetUtils.createTabFolder(tabPane);
        unitTabs.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        // The overview is added first so it sits at index 0, which saveOpenTabs skips when it
        // records open units. unitTable must be set once the overview panel exists, because it is
        // refreshed right after.
        overviewTab = createOverviewTab(unitTabs);
        final CTabItem overviewItem = unitTabs.addTab("Overview", overviewTab);
        unitTabs.addSelectionListener(new TabSelectionListener(this));
        unitTabs.setSelection(overviewItem);
        unitTable.refresh();

        if (targetConnection != null) {
            setTargetConnection(targetConnection);
        }
    }

    private OverviewPanel createOverviewTab(final Composite parent) {
        return new OverviewPanel(this, parent, SWT.NONE);
    }

    /**
     * Uses the main window's session for SQL migration if there is one. If there is none, the
     * current target is left unchanged.
     */
    final void useMigrationConnection() {
        final JdbcSession useConn = AppWindow.getInstance()
                .getController().findSession(SqlOperation.MIGRATION_TO_SQL);

        if (null != useConn) {
            setTargetConnection(useConn);
            requestRefresh();
        }
    }

    /**
     * A failing close is only logged, and the field is cleared anyway. With disconnect true the
     * job also loses its target id and the settings panel is cleared. With false only the session
     * is dropped, and the job still points at its target.
     */
    final void closeTargetConnection(final boolean disconnect) {
        if (null != targetConnection) {
            try {
                targetConnection.close();
            } catch (final Exception e) {
                Logger.warn(e);
            }
            this.targetConnection = null;
        }
        if (disconnect) {
            requestRefresh();
            disconnectTarget();
        }
    }

    /**
     * Stops without a message when the SQL migration feature or a source connection is missing.
     * Picked collections become new units appended after the last one; the position equals the
     * current count, for example 3 for a job with 3 units. They are then sampled through addUnits.
     */
    final void addUnitsFromSource() {
        if (!AppInfo.checkFeature(getShell(), Feature.SQL_MIGRATION)) return;

        final Connection3 connection = sourceSelector.getConnection();
        if (connection == null) {
            return;
        }

        final Shell dialogShell = getShell();
        final UnitPickerDialog dialog = new UnitPickerDialog(dialogShell, connection);

        dialog.setMultiSelect(false);
        if (dialog.open() != Window.OK) {
            return;
        }

        // Append the picked collections as new units
        final List<ExportUnit> newUnits = dialog.getSelectedItems()
                .stream()
                .map(i -> ExportUnit.create(job, i.getName(), i.getTargetName()))
                .collect(Collectors.toList());
        addUnits(newUnits, job.getUnits().size());

        requestRefresh();
    }

    /**
     * Points an existing unit at another source collection. For each picked item the user chooses:
     * button 0, or closing the dialog (-1), cancels. Button 1 ("Keep") passes true, which
     * configureUnit treats as keeping the mapping. Button 2 passes false, so the mapping is
     * rebuilt from a fresh sample.
     */
    private void importTablesFromSource(final ExportUnit unit) {
        final Connection3 connection = sourceSelector.getConnection();
        if (connection == null) {
            return;
        }

        final Shell dialogShell = getShell();
        final UnitPickerDialog dialog = new UnitPickerDialog(dialogShell, connection, new UnitSpec(unit.getDatabase(), unit.getCollection()));

        if (dialog.open() != Window.OK) {
            return;
        }

        dialog.getSelectedItems()
                .stream()
                .forEach(i -> {
                    final int choice = MessageDialogs.open(getShell(), "Would you like to replace the current mapping configuration?", "You're about to replace the mapping with a new default mapping based on the new source collection's data", 5, new String[]{"Cancel", "Keep current mapping configuration", "Replace mapping configuration"}, 0); // NON-NLS

                    final boolean replaceMappings = choice == 1;
                    final boolean cancel = (choice == 0 || choice == -1);

                    if (!cancel) {
                        configureUnit(unit, i.getName(), i.getTargetName(), replaceMappings);
                        unitTable.refresh();
                    }
                });



        requestRefresh();
    }

    /**
     * Always changes the unit's database and collection. When mappings are kept, it only tells an
     * open unit tab to keep its mapping. Otherwise it rebuilds the file name from the new names
     * and samples 50 documents. The mapping is replaced in the sampler's callback, using the
     * unit's selected mapping option as the version.
     */
    public ExportUnit configureUnit(final ExportUnit unit, final String databaseName, final String collectionName, final boolean keepMappings) {
        unit.setDatabase(databaseName);
        unit.setCollection(collectionName);
        final UnitTab t = (UnitTab) openTabs.get(unit);

        if (keepMappings) {
            if (null != t) {
                t.keepMapping();
            }
            return unit;
        } else {
            unit.setFileName(MigrationJob.buildFileName(databaseName, collectionName));

            new UnitSampler(this).sample(getSourceConnection(), unit.getDatabase(), unit.getCollection(), 50, (table, documents) -> {
                unit.setMapping(createMapping(table, unit.getMappingOptions().getSelection()));
            });
        }
        return unit;
    }

    /**
     * The table is refreshed before sampling, so the new rows exist when each sampled unit updates
     * its row. Sampling runs only while the table control is alive.
     */
    private void addUnits(final List<ExportUnit> newUnits, final int position) {
        job.addUnitsAt(newUnits, position);
        unitTable.refresh();

        WidgetUtils.runIfAlive(unitTable.getControl(), () -> {
            newUnits.forEach(this::refreshUnit);
            markModified();
        });
    }

    private void loadUnits(final MigrationJob job) {
        for (final ExportUnit u : job.getUnits()) refreshUnit(u);
    }

    /**
     * Does nothing without a connected source. Otherwise it samples 50 documents using the unit's
     * filter and blocks the calling thread on a private lock. The sampler's callback sets a
     * version-0 mapping, updates the unit's row and then notifies. An interrupt ends the wait, and
     * the thread's interrupt flag is set again so callers can see it.
     */
    private void refreshUnit(final ExportUnit unit) {
        final Connection3 connection = getSourceConnection();
        if (connection == null || !connection.isConnected()) {
            return;
        }

        final UnitSampler sampler = new UnitSampler(this);
        final Object lock = new Object();
        try {
            synchronized (lock) {
                sampler.sample(
                        connection,
                        unit.getDatabase(),
                        unit.getCollection(),
                        50,
                        (table, documents) -> {
                            // refresh unit when sampled
                            unit.setMapping(createMapping(table, 0));
                            WidgetUtils.runIfAlive(this, () -> unitTable.update(unit, null));
                            synchronized (lock) {lock.notifyAll();}
                        },
                        unit.getFilter()
                );

                // wait for the sampler to notify us when it's done
                lock.wait();
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Names the SQL table after the sampled identifier and targets the job's current target
     * database. It writes in the job's SQL format with the "DB" prefix and links nested objects on
     * their parent. The cast requires the identifier's source to be a MongoCollection.
     */
    private MongoMapping createMapping(
            final SqlIdentifier sqlTable,
            final int version
    ) {
        final MongoMapping mapping = new MongoMapping(
                sqlTable.getName(),
                ((MongoCollection)sqlTable.getSource()),
                job.getTargetDatabase(),
                version
        );

        final SqlFormat format = job.getFormat();

        mapping.addWriter(new SqlWriter(format).setPrefix("DB"));
        mapping.addFlag(MappingFlag.LINK_OBJECTS_ON_PARENT);

        return mapping;
    }

    /**
     * Units without a tab get a new, initialized one, and units that are already open have their
     * existing tab selected. Opening several units leaves the last one's tab selected, since each
     * open or select replaces the one before.
     */
    final void openSelectedUnits() {
        if (!AppInfo.checkFeature(getShell(), Feature.SQL_MIGRATION)) return;

        final List<ExportUnit> units = getSelectedUnits();
        if (units.isEmpty()) {
            return;
        }

        for (final ExportUnit u : units) {
            final UnitTab unitTab = (UnitTab) openTabs.get(u);
            if (unitTab == null) {
                openUnitTab(u, true);
                continue;
            }


            final CTabItem cTabItem = findTab(unitTabs, unitTab);
            if (cTabItem != null) {
                unitTabs.setSelection(cTabItem);
            }
        }

        requestRefresh();
    }

    /**
     * Registers the unit listener and the openTabs entry before panel.init runs. initialize is
     * true for tabs the user opens and false when restoring state.
     */
    private void openUnitTab(final ExportUnit unit, final boolean initialize) {
        final CTabItem tab = WidgetUtils.createTabItem(unitTabs, SWT.NONE);

        tab.setShowClose(true);

        final UnitTab panel = new UnitTab(unitTabs, unit, this);

        unit.addListener(new UnitTabListener(this, unit, panel));

        tab.setControl(panel);
        openTabs.put(unit, panel);
        // Closing the tab removes the panel from openTabs by value, so the listener needs no key.
        // markModified is skipped once the app window reports it is unavailable.
        tab.addDisposeListener(e -> {
            openTabs.values().remove(panel);
            if (AppWindow.getInstance().isAvailable()) {
                markModified();
            }
        });
        updateTabTitle(panel);
        unitTabs.setSelection(tab);
        panel.init(initialize);
    }

    /**
     * Units leave the job first. Disposing each open tab then fires its dispose listener, which
     * removes the entry from openTabs. Units without an open tab are skipped.
     */
    final void deleteSelectedUnits() {
        if (!MessageDialogs.confirm(
                getShell(),
                "Delete export units",
                "This action will permanently delete the selected export units.\n\nAre you sure you want to proceed?"
        )) return;

        final List<ExportUnit> selectedUnits = getSelectedUnits();
        for (final ExportUnit u : selectedUnits) {
            job.removeUnit(u);
        }

        for (final ExportUnit u : selectedUnits) {
            final UnitTab ut = (UnitTab) openTabs.get(u);

            if (ut == null) {
                continue;
            }

            // Close the unit's tab
            final CTabItem tab = findTab(unitTabs, ut);
            if (tab != null) {
                tab.dispose();
            }
        }
        unitTable.refresh();
        requestRefresh();
    }

    /**
     * Casts each selected row to ExportUnit, so the table input must hold only units. An empty
     * selection gives an empty list.
     */
    final List<ExportUnit> getSelectedUnits() {
        return (List<ExportUnit>) unitTable.getStructuredSelection().toList()
                .stream().map(ExportUnit.class::cast).collect(Collectors.toList());
    }

    /**
     * Uses the unit's name as the tab text. Nothing happens for a null panel or when no live tab
     * shows it.
     */
    private void updateTabTitle(final UnitTab unitTab) {
        if (null == unitTab) { return; }
        final CTabItem tab = findTab(unitTabs, unitTab);
        if (!WidgetUtils.isDisposed(tab)) {
            final ExportUnit unit = unitTab.getUnit();
            tab.setText(unit.getName());
        }
    }

    /**
     * Ignored once the tab is disposed. Records the target's id and database on the job and caches
     * its table names for renameUnit. The settings panel is updated only while sourceView is
     * alive.
     */
    void setTargetConnection(final JdbcSession connection) {
        if (isDisposed()) return;

        this.targetConnection = connection;

        final ConnectionSettings connectionSettings = connection.getSettings();
        job.setTargetId(connectionSettings.getId());
        job.setTargetDatabase(connectionSettings.getDatabaseName());

        availableTables = this.targetConnection.getTableNames();
        WidgetUtils.runIfAlive(
                sourceView,
                () -> {
                    sourceView.setSettings(connectionSettings);
                    contentPane.layout(true, true);
                }
        );
    }
    /**
     * Reverses setTargetConnection: it clears the session, the job's target id and the cached
     * table names, then empties the settings panel. Because the job's map changes, the title may
     * gain an asterisk.
     */
    private void disconnectTarget() {
        if (isDisposed()) return;

        this.targetConnection = null;
        job.setTargetId((UUID) null);
        availableTables = Collections.emptyList();
        WidgetUtils.runIfAlive(
                sourceView,
                () -> {
                    sourceView.clear();
                    contentPane.layout(true, true);
        });
    }

    private List getAvailableTables() {
        return availableTables;
    }

    /**
     * Counts every unit in a snapshot of the job and lets ExecutionGuard decide whether a run of
     * that size may go ahead. The selected-units variant below counts only the selected rows.
     */
    private boolean confirmRunAllUnits() {
        final int tableCount = job.getUnitsSnapshot().size();
        return ExecutionGuard.check(getShell(), tableCount, ExecutionAction.JOB_EXECUTION);
    }

    private boolean confirmRunSelectedUnits() {
        final int tableCount = getSelectedUnits().size();
        return ExecutionGuard.check(getShell(), tableCount, ExecutionAction.JOB_EXECUTION);
    }

    /**
     * Builds mappings for one unit and returns its result. The result is null when a check in
     * buildMappings stops and an empty map comes back.
     */
    public ExportResult getMappingFor(final ExportUnit unit, final ExportMapper mapper) {
        final Map<ExportUnit, ExportResult> m = buildMappings(Collections.singletonList(unit), mapper);
        return m.get(unit);
    }

    /**
     * Generation covers every unit, while export covers only the selected ones. Both go through
     * buildMappings, each with its own mapper.
     */
    private Map<ExportUnit, ExportResult> getOverviewMappings() {
        return buildMappings(job.getUnitsSnapshot(), new OverviewMapper(this));
    }

    private Map<ExportUnit, ExportResult> getSelectedMappings() {
        return buildMappings(getSelectedUnits(), new SelectedMapper(this));
    }

    /**
     * The checks run in order: validation, the SQL migration feature, whether the license allows
     * the format, then a row-limit notice that informs but does not stop. Validation shows only
     * the first issue, so of three issues just the first appears. Each failed check returns an
     * empty map. The builder uses the app's task runner and schema cache, and any exception is
     * logged, shown and also turned into an empty map.
     */
    private Map<ExportUnit, ExportResult> buildMappings(final List<ExportUnit> units, final ExportMapper mapper) {
        final List<ValidationIssue> errors = job.validate(sourceSelector.getConnection(), units);
        if (!errors.isEmpty()) {
            final ValidationIssue error = errors.get(0);
            MessageDialogs.showWarning(getShell(), error.title, error.description);
            return Collections.emptyMap();
        }

        if (!AppInfo.checkFeature(getShell(), Feature.SQL_MIGRATION)) {
            return Collections.emptyMap();
        }

        final SqlFormat format = job.getFormat();
        if (!MigrationJob.isFormatAvailable(format)) {
            MessageDialogs.showWarning(
                    getShell(),
                    "Export Target Unavailable",
                    "The export target '" + format.getDisplayName() + "' is not available with the current license."
            );
            return Collections.emptyMap();
        }

        if (LicenseNotices.isRowLimited()) showRowLimitNotice(getShell());

        try {
            final AppWindow appWindow = AppWindow.getInstance();
            final Map<ExportUnit, ExportResult> mappings =
                    new MappingBuilder(
                            appWindow.getTaskRunner(),
                            appWindow.getController().getSchemaCache(),
                            () -> unitTabs.getShell()
                    ).execute(units, job, mapper, false);
            // Views are refreshed only after a build that succeeds.
            appWindow.refreshViews();

            return mappings;

        } catch (final Exception e) {
            Logger.warn(e);
            MessageDialogs.showError(getShell(), "Error during export", e.getMessage(), e);
            return Collections.emptyMap();
        }
    }

    /**
     * The dialog gets the cached target table names, which are empty when no target is connected.
     * Cancel or a null name leaves the unit unchanged; otherwise its row is redrawn and a refresh
     * is requested.
     */
    public void renameUnit(final ExportUnit unit) {
        final List availableTables = getAvailableTables();
        final NameDialog dialog = new NameDialog(getShell(), availableTables);
        final int res = dialog.open();
        final String newName = dialog.getNewName();

        if (res != Window.OK || newName == null) {
            return;
        }

        unit.setName(newName);
        unitTable.update(unit, null);
        requestRefresh();
    }

    /**
     * The default name is the unit's file name, or else the collection plus "_export.sql", for
     * example "orders_export.sql". The dialog starts in the job directory only if that directory
     * exists. The choice is stored relative to the job directory: with /home/u/migration, picking
     * /home/u/migration/out/a.sql stores "out/a.sql", and /home/u/x.sql stores "../x.sql". If
     * Path.relativize rejects the pair, the file name stays as it was.
     */
    public void chooseTargetFile(final ExportUnit unit) {
        final String defaultFileName;
        if (StringUtils.isNotBlank(unit.getFileName())) {
            defaultFileName = unit.getFileName();
        } else {
            defaultFileName = unit.getCollection() + "_export.sql";
        }

        final String jobDirectory = unit.getJob().getDirectory();

        final File jobDir = new File(jobDirectory);
        final String defaultPath;

        if (jobDir.isDirectory()) {
            defaultPath = jobDir.getAbsolutePath() + File.separator + defaultFileName;
        } else {
            defaultPath = null;
        }

        final String selection = new Alerts(getShell(), "Select Target File Path")
                .confirmOverwrite(false)
                .withFilters(FileDialogFilters.SQL_FILES, FileDialogFilters.ALL_FILES)
                .fileName(defaultFileName) // NON-NLS
                .filterPath(defaultPath) // NON-NLS
                .open();

        if (selection == null) {
            return;
        }

        try {
            final Path relativePath = jobDir.toPath().relativize(new File(selection).toPath());
            if (relativePath != null) {
                unit.setFileName(relativePath.toString());
            }
        } catch (final IllegalArgumentException e) {
            // if we can't get a relative path to the job directory, we do nothing.
        }
    }

    /**
     * Runs the same validation as buildMappings but neither shows nor blocks anything. Only the
     * issue descriptions reach the task form; the titles are dropped.
     */
    private List<String> getAllWarnings() {
        final List<ValidationIssue> issues = job.validate(sourceSelector.getConnection(), job.getUnitsSnapshot());
        return issues.stream().map(i -> i.description).collect(Collectors.toList());
    }

    private List<String> getSelectedWarnings() {
        final List<ValidationIssue> issues = job.validate(sourceSelector.getConnection(), getSelectedUnits());
        return issues.stream().map(i -> i.description).collect(Collectors.toList());
    }

    /**
     * The job asks the user itself, and the form's save check uses its answer.
     */
    private boolean confirmSaveJob() {
        return job.confirmSave(getShell());
    }

    /**
     * With upgrade true, the units are cleared first and the table is bound again to the emptied
     * list. In every case the task gets a copy, so later edits do not change it.
     */
    private MigrationToSqlTask createTask(final String name, final boolean upgrade) {
        if (upgrade) {
            job.clearUnits();
            unitTable.setInput(job.getUnits());
        }
        return MigrationToSqlTask.create(name, job.copy());
    }

    /**
     * Iterates a separate list while removing all units from the copy. Each selected unit is
     * rebuilt through toMap/fromMap so it belongs to the copy, then marked selected. Example: five
     * units with two selected give a task with two units.
     */
    private MigrationToSqlTask duplicateTask(final String name) {
        final MigrationJob jobCopy = job.copy();
        new ArrayList<>(jobCopy.getUnits()).forEach(jobCopy::removeUnit);

        getSelectedUnits().stream()
                .map(u -> ExportUnit.fromMap(jobCopy, u.toMap()))
                .peek(u -> u.setSelected(true))
                .forEach(jobCopy::addUnit);
        return MigrationToSqlTask.create(name, jobCopy);
    }

    /**
     * Matches on the identity of each item's control and skips disposed items. Returns null for a
     * null control or when nothing matches.
     */
    private static CTabItem findTab(final CTabFolder tabs, final Control control) {
        if (control == null) {
            return null;
        }
        for (final CTabItem t : tabs.getItems()) {
            if (WidgetUtils.isDisposed(t) || t.getControl() != control) {
                continue;
            }
            return t;
        }
        return null;
    }

    /**
     * Asks every open unit tab to redraw. Units whose tabs are closed are not in openTabs, so they
     * are not touched.
     */
    public void refreshAllTabs() {
        for (final UnitTab u : (Collection<UnitTab>) openTabs.values()) {
            u.refreshView();
        }
    }

    /**
     * A clean tab returns true at once. With unsaved changes, the tab is brought to the front and
     * the user is asked, and OK lets the caller go on.
     */
    @Override
    public boolean confirmDiscardChanges() {
        if (hasUnsavedChanges()) {
            WidgetUtils.bringToFront(this);
            final int response = new UnsavedChangesDialog(getShell(), taskForm).open();
            if (response == IDialogConstants.OK_ID) {
                return true;
            }
            // the job may have been saved in the meantime
            return !hasUnsavedChanges();
        }
        return true;
    }

    /**
     * ignoreChanges true skips the prompt. Otherwise the tab closes only if confirmDiscardChanges
     * agrees, and it closes by disposing the outer tab item.
     */
    @Override
    public boolean close(final boolean ignoreChanges) {
        if (ignoreChanges || confirmDiscardChanges()) {
            headerBar.getTab().dispose();
            return true;
        }
        return false;
    }

    /**
     * The last argument is the notice's key. The message text is built from the license edition
     * passed to the lambda and from the sales contact link.
     */
    public static void showRowLimitNotice(final Shell parent) {
        LicenseNotices.showNotice(
                parent,
                "This migration is limited to 1,000 documents per collection/view",
                edition -> "Your " + edition + " grants you access to all Ultimate features, including SQL Migration with a limit of 1,000 documents per collection/view.\n\nTo export tables of unlimited size or to learn more about our Ultimate license, get in touch with our Sales team at " + HelpLinks.SALES_CONTACT.getValue() + ".", // NON-NLS
                "migration_to_sql_1000_documents_limit"
        );
    }

    /**
     * Reads a zip whose first entry must be named "3t.tosqljob" and hold the job map as XStream
     * XML, which is the format saveJobToFile writes. Returns false when the feature is missing,
     * the unsaved-changes prompt is declined, the file dialog is cancelled or reading fails. On
     * success the tab is rebuilt around the loaded job.
     */
    private boolean loadJobFromFile() {
        if (!AppInfo.checkFeature(getShell(), Feature.SQL_MIGRATION)) return false;

        if (hasUnsavedChanges()) {
            // Save dialog
            final UnsavedChangesDialog savedChangesDialog =
                    new UnsavedChangesDialog(getShell(), taskForm);

            final int response = savedChangesDialog.open();
            // Loading goes on if the user confirms, or if the job is clean after the dialog, for
            // example because it was saved; otherwise it stops.
            if (response == IDialogConstants.OK_ID) {
                // continue with loading
            } else if (hasUnsavedChanges()) {
                return false;
            }
        }

        final File selectedFile =
                new FileDialogBuilder(getShell(), "Open Migration Mappings")
                        .withFilters(FileDialogFilters.MIGRATION_FILES, FileDialogFilters.ALL_FILES)
                        .open();
        if (selectedFile == null) return false;

        final XStream xstream = JsonUtils.createXStream();

        MigrationJob loadedJob = null;
        try {
            try (final ZipInputStream stream =
                         new ZipInputStream(
                                 new BufferedInputStream(
                                         new FileInputStream(selectedFile))
                         )) {

                final ZipEntry entry = stream.getNextEntry();
                if (entry == null) throw new IllegalStateException("No migration configuration found!");
                if (!entry.getName().equals("3t.tosqljob")) throw new IllegalStateException("No migration job found!");

                loadedJob = MigrationJob.fromMap(((Map) xstream.fromXML(stream)));
                if (loadedJob == null) throw new IllegalStateException("Couldn't read migration job!");
            }
        } catch (final ZipException | ZipError | NullPointerException | IllegalStateException e) {
            // Zip format errors, a missing or wrongly named entry and null results all land here
            // and are logged as an unrecognized file format.
            MessageDialogs.showError(
                    AppWindow.getInstance().getShell(),
                    "Loading task",
                    "Unable to load file \n" + selectedFile.getPath(),
                    e
            );
            Logger.error(e, "Failed to load task (unrecognized file format)");
            return false;
        } catch (final Exception e) {
            // Any other failure, such as an I/O error, shows the same dialog but writes a
            // different log message.
            MessageDialogs.showError(
                    AppWindow.getInstance().getShell(),
                    "Loading task",
                    "Unable to load file \n" + selectedFile.getPath(),
                    e
            );
            Logger.error(e, "Unable to load migration job from disk (unable to load file)");
            return false;
        }

        if (loadedJob == null) {
            MessageDialogs.showError(
                    AppWindow.getInstance().getShell(),
                    "Loading task",
                    "Failed to load file \n" + selectedFile.getPath()
            );
            return false;
        }

        // The baseline is a copy, so the loaded job starts clean. openTabs is cleared before the
        // tabs are disposed, so their dispose listeners find nothing to remove, and every tab, the
        // overview included, is disposed.
        savedJob = loadedJob.copy();
        job = loadedJob;
        openTabs.clear();
        availableTables = Collections.<String>emptyList();

        for (final CTabItem tabItem: unitTabs.getItems()) {
            tabItem.dispose();
        }

        // The old session is closed on a plain background thread so a slow close does not hold up
        // the UI. The field is cleared first, so nothing here uses that session again.
        if (targetConnection != null) {
            final JdbcSession oldTargetConnection = targetConnection;
            targetConnection = null;
            new Thread(() -> {
                try {
                    oldTargetConnection.close();
                } catch (final Exception e) {
                    Logger.warn(e);
                }
            }).start();
        }

        UUID sourceId = loadedJob.getSourceId();
        openConnection(sourceId, (Consumer<Connection3>) c -> {
            sourceSelector.setConnection(c);
        }, "source");

        // A new overview is built and placed at index 0 again, which is where saveOpenTabs expects
        // it.
        overviewTab = createOverviewTab(unitTabs);
        final CTabItem overviewItem = unitTabs.addTab("Overview", overviewTab);

        unitTabs.setSelection(overviewItem);

        unitTable.refresh();

        // The target is opened again only when the license registry knows its id. On success the
        // session is applied on the UI thread, and errors are shown only while the tab is still
        // alive.
        ConnectionSettings connection = (ConnectionSettings) ProductLicense.getInstance().findConnection(loadedJob.getTargetId());
        if (connection != null) {
            AppWindow.getInstance()
                    .openSqlConnection(
                        loadedJob.getTargetId(),
                        session -> WidgetUtils.asyncExec(() -> setTargetConnection((JdbcSession) session)),
                        throwable -> WidgetUtils.asyncExec(() -> {
                            if (!isDisposed()) {
                                MessageDialogs.showError(
                                        getShell(),
                                        "Connecting to SQL",
                                        (Throwable) throwable
                                );
                            }
                        })
                    );
        }

        return true;
    }

    /**
     * Writes the working job, not the baseline, as the single zip entry that loadJobFromFile looks
     * for. Cancelling the dialog writes nothing, and on error the message is shown with no success
     * note. The baseline is not updated, so any asterisk in the title stays.
     */
    private void saveJobToFile() {
        final String selectedFileName =
                new Alerts(getShell(), "Save Migration Mappings")
                        .withFilters(FileDialogFilters.MIGRATION_FILES, FileDialogFilters.ALL_FILES)
                        .open();
        if (selectedFileName == null) return;

        try (final ZipOutputStream stream =
                     new ZipOutputStream(
                             new BufferedOutputStream(
                                     Files.newOutputStream(Paths.get(selectedFileName))))) {

            stream.putNextEntry(new ZipEntry("3t.tosqljob"));
            JsonUtils.createXStream().toXML(job.toMap(), stream);

        } catch (final Exception e) {
            MessageDialogs.showError(getShell(), "Save Migration Mappings", e);
            return;
        }

        MessageDialogs.showInfo(
                getShell(),
                "Save Migration Mapping",
                "Migration mapping successfully saved as \n" + selectedFileName
        );
    }

    @Override
    public TaskForm getTaskForm() {
        return taskForm;
    }

    /**
     * Stores the task name and id when they are set, both jobs as maps, the open unit indexes, the
     * connection info and the selected tab index. The state-restoring constructor reads these same
     * keys.
     */
    public final MigrationState captureState() {
        final MigrationState state = new MigrationState();

        if (taskForm.getName() != null) {
            state.put("taskName", taskForm.getName());
        }
        if (taskForm.getId() != null) {
            state.put("taskId", taskForm.getId());
        }
        state.put("job", job.toMap());
        if (savedJob != null) {
            state.put("savedJob", savedJob.toMap());
        }

        saveOpenTabs(state);
        writeConnectionInfo(state);

        state.put("selectedTabIndex", unitTabs.getSelectionIndex());

        return state;
    }

    /**
     * Starts at index 1 because index 0 is the overview. Each unit tab is stored as its unit's
     * index in the job, and tabs whose unit is gone are dropped. Example: units [A, B, C] with
     * tabs Overview, B, A give [1, 0].
     */
    private void saveOpenTabs(final MigrationState state) {
        final List collections = new ArrayList<Integer>();
        final CTabItem[] items = unitTabs.getItems();

        for (int i = 1; i < items.length; i++) {
            final CTabItem item = items[i];
            UnitTab tab = null;
            try {
                tab = (UnitTab) item.getControl();
            } catch (ClassCastException e) {
                Logger.error("Error capturing open mappings", e); // NON-NLS
            }

            if (tab == null) continue;
            int index = job.getUnits().indexOf(tab.getUnit());

            if (index >= 0) collections.add(index);
        }

        state.put("openUnits", collections); // NON-NLS
    }

    /**
     * Reopens the tabs in the saved order without initializing them. Each index must be valid for
     * the restored job, which holds when the job and openUnits come from the same capture.
     */
    private void restoreOpenTabs(final MigrationState state) {
        for (final Integer index: (List<Integer>) state.get("openUnits")) { // NON-NLS
            openUnitTab(job.getUnits().get(index), false);
        }
    }

    /**
     * Hidden tabs do nothing. A visible one selects its source connection in the main window.
     */
    @Override
    public void onTabActivated() {
        if (!isVisible()) return;

        AppWindow.getInstance().selectConnection(job.getSourceId());
    }

    @Override
    public PropertyBag getState() {
        return captureState();
    }
}
