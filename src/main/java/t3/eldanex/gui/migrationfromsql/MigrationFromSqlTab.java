/*
 * Builds the editor tab for a copy from SQL into MongoDB: it edits a MigrationFromSqlJob through
 * its controls and leaves saving, running and closing to a TaskPanel. Each control writes straight
 * into the job, and the table list is read from the SQL connection in the background. A run starts
 * a copy of the job. The job's map form at the last save is kept and compared with the current one
 * to decide whether the tab has unsaved changes. getState stores the job with the task's id and
 * name so State can rebuild the tab.
 */
package t3.eldanex.gui.migrationfromsql;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.schedule.TaskRepository;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ProductLicense;
import app.utils.connman.SqlOperation;
import jdbc.JdbcSession;
import t3.schedule.MigrationFromSqlTask;
import t3.schedule.model.ItemType;
import t3.schedule.ui.TaskPanel;
import t3.schedule.ui.TaskPanelBuilder;
import t3.schedule.ui.TaskToolbarFactory;
import t3.schedule.ui.UnsavedChangesDialog;
import t3.sqlnosql.b.ConnectionSettings;
import t3.utils.AppInfo;
import t3.utils.BackgroundTasks;
import t3.utils.Feature;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.TabContent;
import t3.utils.ao.tabs.TabHolder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.ToolBarMouseTracker;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * The migration from SQL tab: SQL tables or a query copied into collections of a MongoDB
 * database.
 */
public class MigrationFromSqlTab extends TabContent implements ToolBarMouseTracker {
    private final TabHolder holder;
    private final MigrationFromSqlJob job;
    /**
     * Null for a tab not yet saved as a task, which makes isDirty report changes.
     */
    private Map savedJob;
    private final TaskPanel panel;
    private final List<ConnectionSettings> sources;
    private final Combo source;
    private final CheckboxTableViewer tables;
    private final Label target;

    private MigrationFromSqlTab(Composite parent, DTabItem tabItem, MigrationFromSqlJob job, MigrationFromSqlTask task) {
        super(parent, SWT.NONE);
        this.job = job;
        // A tab opened from a saved task starts clean; a new one has no saved form.
        savedJob = task == null ? null : job.toMap();
        holder = new TabHolder(tabItem);
        // The factory puts a copy of the job into a new task, so the task and the tab never share
        // one job object.
        panel = new TaskPanelBuilder().id(task == null ? null : task.getId()).name(task == null ? null : task.getName())
                .group(task == null ? null : task.getParentId()).type(ItemType.MIGRATION_FROM_SQL).shell(parent.getShell())
                .factory((name, asNew) -> new MigrationFromSqlTask(name, job.copy()))
                .onSaved(saved -> {
                    // Taking the map after the save makes isDirty false until the next edit, and
                    // the tab takes the saved name.
                    savedJob = job.toMap();
                    holder.getTab().setText(saved.getName());
                })
                .problems(job::validate).dirtyCheck(this::isDirty).tabHolder(holder)
                .onRun(() -> {
                    // Runs only when the feature check passes, and runs a copy so that edits made
                    // in the tab afterwards do not reach the running job.
                    if (AppInfo.checkFeature(getShell(), Feature.SQL_MIGRATION)) job.copy().start();
                })
                .onClose(force -> {
                    holder.dispose();
                    return true;
                }).build();
        // When the tab moves to another window, the panel is given that window's shell.
        tabItem.addMoveCallback((old, current) -> panel.setShell(current.getTabFolder().getShell()));
        // Three columns: a label, a field, and a button or the field's second cell, since most
        // fields span two columns.
        setLayout(LayoutBuilder.create().columns(3).build());
        new TaskToolbarFactory().create(this, SWT.NONE, panel).setLayoutData(LayoutDataBuilder.create().span(3, 1).build());

        new Label(this, SWT.NONE).setText("SQL connection:");
        // Only connections saved as SQL settings are offered; an index in this list matches the
        // same index in the combo.
        sources = ProductLicense.getInstance().getConnectionStore().loadConnections().stream()
                .filter(c -> c instanceof ConnectionSettings).map(ConnectionSettings.class::cast).collect(Collectors.toList());
        source = new Combo(this, SWT.READ_ONLY);
        sources.forEach(c -> source.add(c.getName()));
        // indexOf gives -1 when the job's connection is not among them, and SWT ignores that
        // index, leaving nothing selected.
        source.select(sources.stream().map(ConnectionSettings::getId).collect(Collectors.toList()).indexOf(job.getSqlConnectionId()));
        source.addListener(SWT.Selection, e -> {
            // Switching connection clears the chosen tables, whose names came from the old
            // connection, and reloads the list.
            job.setSqlConnectionId(sources.get(source.getSelectionIndex()).getId());
            job.getTables().clear();
            loadTables();
        });
        button("Show tables", e -> loadTables());

        tables = CheckboxTableViewer.newCheckList(this, SWT.BORDER | SWT.V_SCROLL);
        tables.getTable().setLayoutData(LayoutDataBuilder.create().grab(true, true).span(3, 1).build());
        tables.setContentProvider(ArrayContentProvider.getInstance());
        tables.addCheckStateListener(e -> {
            // A checked table is copied into a collection of the same name.
            if (e.getChecked()) job.getTables().put((String) e.getElement(), (String) e.getElement());
            else job.getTables().remove(e.getElement());
        });
        // Until the table list loads, only the tables already in the job are shown, all checked.
        tables.setInput(job.getTables().keySet().toArray());
        tables.setAllChecked(true);

        Text query = text("Query (optional):", job.getQuery(), SWT.MULTI | SWT.V_SCROLL, job::setQuery);
        // The query field grows sideways but keeps a fixed scaled height of 60.
        query.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(2, 1).hint(SWT.DEFAULT, WidgetUtils.scale(60)).build());
        text("Collection for the query:", job.getQueryCollection(), SWT.NONE, job::setQueryCollection);

        new Label(this, SWT.NONE).setText("MongoDB connection:");
        // Looked up only for the label; an unknown id shows the same as none.
        ConnectionConfig known = job.getTargetConnectionId() == null ? null : ConnectionManager.getInstance().findConnection(job.getTargetConnectionId());
        target = new Label(this, SWT.NONE);
        target.setText(known == null ? "None selected" : known.getName());
        target.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        button("Change...", e -> {
            // A null pick leaves the job and the label unchanged.
            Connection3 picked = ConnectionManager.getInstance().pickConnection(getShell(), null, false, true, SqlOperation.OTHER);
            if (picked != null) {
                job.setTargetConnectionId(picked.getId());
                target.setText(picked.getConnectionName());
            }
        });
        text("Database:", job.getTargetDatabase(), SWT.NONE, job::setTargetDatabase);
        Button drop = new Button(this, SWT.CHECK);
        drop.setText("Drop existing collections before copying");
        drop.setSelection(job.isDropTargets());
        drop.setLayoutData(LayoutDataBuilder.create().span(3, 1).build());
        drop.addListener(SWT.Selection, e -> job.setDropTargets(drop.getSelection()));
        // A job that already names a SQL connection loads its table list right away.
        if (job.getSqlConnectionId() != null) loadTables();
    }

    /** A new migration into the MongoDB connection and database selected in the tree (either may be null). */
    public static MigrationFromSqlTab create(Composite parent, DTabItem tabItem, UUID targetConnectionId, String targetDatabase) {
        // A new tab has no task, so it counts as dirty until it is first saved.
        MigrationFromSqlJob job = new MigrationFromSqlJob();
        job.setTargetConnectionId(targetConnectionId);
        job.setTargetDatabase(targetDatabase);
        return init(new MigrationFromSqlTab(parent, tabItem, job, null));
    }

    public static MigrationFromSqlTab create(Composite parent, DTabItem tabItem, UUID sqlConnectionId, MigrationFromSqlTask task) {
        // Works on a copy so the task's own job is untouched until a save; the SQL connection
        // passed in replaces the one in the task.
        MigrationFromSqlJob job = task.getJob().copy();
        job.setSqlConnectionId(sqlConnectionId);
        return init(new MigrationFromSqlTab(parent, tabItem, job, task));
    }

    private static MigrationFromSqlTab init(MigrationFromSqlTab tab) {
        // initialize runs after the constructor has finished, for every way a tab is made.
        tab.initialize();
        return tab;
    }

    private Text text(String label, String value, int style, java.util.function.Consumer<String> setter) {
        new Label(this, SWT.NONE).setText(label);
        Text text = new Text(this, SWT.BORDER | style);
        text.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(2, 1).build());
        // A null value shows as empty. The Modify listener is added after this, so setting the
        // text here does not write back into the job.
        text.setText(value == null ? "" : value);
        text.addListener(SWT.Modify, e -> setter.accept(text.getText()));
        return text;
    }

    private void button(String label, org.eclipse.swt.widgets.Listener listener) {
        Button button = new Button(this, SWT.PUSH);
        button.setText(label);
        button.addListener(SWT.Selection, listener);
    }

    /** Reads the tables of the SQL connection in the background and shows them. */
    private void loadTables() {
        // Nothing is loaded when the connection is no longer in the store.
        ConnectionSettings settings = (ConnectionSettings) ProductLicense.getInstance().findConnection(job.getSqlConnectionId());
        if (settings == null) return;
        BackgroundTasks.onComplete(BackgroundTasks.create(() -> {
            try (JdbcSession session = settings.openSession()) {
                if (settings.getDatabaseName() != null) session.switchDatabase(settings.getDatabaseName());
                return session.getTableNames();
            }
        }, "SQL tables"), names -> WidgetUtils.runIfAlive(tables.getControl(), () -> {
            // The new names replace the input, and only tables already in the job get checked, so
            // earlier choices survive a reload while other names start unchecked.
            tables.setInput(names.toArray());
            tables.setCheckedElements(job.getTables().keySet().toArray());
        }), error -> WidgetUtils.runIfAlive(this, () -> MessageDialogs.showError(getShell(), "SQL Tables", error)));
    }

    private boolean isDirty() {
        // Compares map forms; map equality ignores entry order, so only a change of content makes
        // the tab dirty.
        return savedJob == null || !savedJob.equals(job.toMap());
    }

    @Override
    public boolean tryClose(boolean checkOnly) {
        // Closes without asking when clean; otherwise only if the unsaved-changes dialog returns
        // OK.
        return !isDirty() || new UnsavedChangesDialog(getShell(), panel).open() == Window.OK;
    }

    @Override
    public PropertyBag getState() {
        State state = new State();
        state.put("job", job.toMap());
        // The task id and name are stored so State can find the saved task again.
        state.put("taskId", panel.getTaskId());
        state.put("taskName", panel.getTaskName());
        return state;
    }

    /** The saved state of the tab. */
    static class State extends PropertyBag {
        State() {
        }

        State(Map<String, Object> bag) {
            super(bag);
        }

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public String getType() {
            return "MigrationFromSqlTab";
        }

        @Override
        public CopyOperation createComponent(ParamMap params) {
            MigrationFromSqlTask task = (MigrationFromSqlTask) TaskRepository.getInstance().findTask((UUID) get("taskId"), null);
            // The job comes from the stored map rather than from the task, so the edits present
            // when the state was taken are restored.
            MigrationFromSqlJob job = MigrationFromSqlJob.fromMap((Map) get("job"));
            return init(new MigrationFromSqlTab((Composite) params.get("parent"), (DTabItem) params.get("tabItem"), job, task));
        }
    }
}
