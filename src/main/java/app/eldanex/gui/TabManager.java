/*
 * Opens saved tasks in dockable tabs and tracks which tab shows which saved item. openTab
 * dispatches on the item's category to a per-type opener. Most openers run an optional feature
 * check, then hand a factory lambda to showTab. showTab focuses a tab already open for the same
 * id; otherwise it adds a tab item, builds the content through the factory, selects it and records
 * it in the shared id-to-control map. Dispose listeners remove map entries as tabs close, so
 * isOpen, focusIfOpen and refreshTab stop seeing closed tabs.
 */
package app.eldanex.gui;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.eclipse.swt.widgets.Control;

import t3.compare.engine.ComparisonResult;
import t3.datacompare.sync.DataCompareTab;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import t3.eldanex.gui.script.model.ScriptJob;
import t3.eldanex.gui.intellishell.tab.IntelliShellScriptTab;
import t3.eldanex.gui.migrationfromsql.MigrationFromSqlTab;
import t3.eldanex.gui.migrationtosql.MigrationToSqlTab;
import t3.eldanex.gui.reschema.ReschemaTab;
import t3.schedule.BsonArchiveImportTask;
import t3.schedule.BsonFolderImportTask;
import t3.schedule.CollectionImportTask;
import t3.schedule.CsvImportTask;
import app.schedule.DataCompareSyncTask;
import t3.schedule.DataMaskingTask;
import t3.schedule.ExportTask;
import t3.schedule.IntelliShellScriptTask;
import t3.schedule.JsonImportTask;
import t3.schedule.MigrationFromSqlTask;
import t3.schedule.MigrationToSqlTask;
import t3.schedule.ReschemaTask;
import app.schedule.SavedItem;
import t3.schedule.SqlImportTask;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.TabContent;
import t3.utils.export.incremental.ExportTab;
import t3.utils.export.jsonimport.BsonArchiveImportTab;
import t3.utils.export.jsonimport.BsonFolderImportTab;
import t3.utils.export.jsonimport.CollectionImportTab;
import t3.utils.export.jsonimport.CsvImportTab;
import t3.utils.export.jsonimport.JsonImportTab;
import t3.utils.export.f.sqlimport.SqlImportTab;

/**
 * Opens tab of various types.
 */
public class TabManager {

    /**
     * Created by the first getInstance call and returned unchanged afterwards.
     */
    private static TabManager instance;
    /**
     * Captured once at construction. It supplies the fallback tab manager, the shell for feature
     * checks and the view-state refresh after a tab opens.
     */
    private AppWindow appWindow = AppWindow.getInstance();
    /**
     * Forward lookup by saved item id serves isOpen, focusIfOpen and refreshTab. The inverse view,
     * keyed by control, serves registerTab and dispose cleanup. Guava's HashBiMap.put throws
     * IllegalArgumentException if the control is already bound to a different id.
     */
    private BiMap<UUID, Control> tabsById = HashBiMap.create();

    private TabManager() {
    }

    /**
     * The first call creates the instance; every later call returns that same object.
     */
    public static TabManager getInstance() {
        if (null == instance) {
            instance = new TabManager();
        }
        return instance;
    }

    /**
     * An item counts as open while its id has an entry. Entries are removed when the mapped
     * control is disposed.
     */
    public boolean isOpen(SavedItem item) {
        return tabsById.containsKey(item.getId());
    }

    /**
     * Walks every docking tab manager and stops at the first one that holds this content,
     * selecting it there and giving it focus. If no manager holds it, nothing happens.
     */
    private void focusTab(TabContent tab) {
        for (t3.utils.ao.tabs.TabManager tabs : t3.utils.ao.tabs.TabManager.getAllManagers()) {
            if (null != tabs.findTabOf(tab)) {
                tabs.selectContent(tab);
                tab.setFocus();
                break;
            }
        }
    }

    /**
     * Returns true after focusing an existing tab, so callers skip building a second one. The cast
     * holds because showTab, registerTab and openIntelliShellScript only store TabContent
     * instances.
     */
    private boolean focusIfOpen(SavedItem item) {
        if (isOpen(item)) {
            Control control = tabsById.get(item.getId());
            focusTab((TabContent)control);
            return true;
        }
        return false;
    }

    /**
     * Links an already built tab to a saved item. On the first registration the tab gets a dispose
     * listener. Re-registering under a new id swaps the mapping without adding a second listener.
     * The same id changes nothing. Example: tab T stored under A, then registerTab(T, B), leaves
     * only B mapped to T.
     */
    public void registerTab(TabContent tab, SavedItem item) {
        UUID prevId = tabsById.inverse().get(tab);
        UUID id = item.getId();
        if (prevId == null) {
            tabsById.put(id, (Control)tab);
            untrackOnDispose(tab);
        } else if (!prevId.equals(id)) {
            tabsById.remove(prevId);
            tabsById.put(id, (Control)tab);
        }
    }

    /**
     * Removing through the inverse view drops whatever id the control holds at dispose time, so
     * cleanup stays correct after registerTab re-keys a tab.
     */
    private void untrackOnDispose(Control control) {
        control.addDisposeListener(l -> tabsById.inverse().remove(control));
    }

    /**
     * initialIndex is the position handed to addTab. A category without a case here opens nothing.
     * Each cast assumes the item's runtime class matches its category; a mismatch throws
     * ClassCastException.
     */
    public void openTab(t3.utils.ao.tabs.TabManager tabs, int initialIndex, SavedItem item) {
        switch (item.getCategory()) {
            case EXPORT -> openExportAt(tabs, initialIndex, (ExportTask)item);
            case RESCHEMA -> openReschemaAt(tabs, initialIndex, (ReschemaTask)item);
            case MIGRATION_TO_SQL -> openMigrationToSqlAt(tabs, initialIndex, (MigrationToSqlTask)item);
            case MIGRATION_FROM_SQL -> openMigrationFromSqlAt(tabs, initialIndex, (MigrationFromSqlTask)item);
            case DATA_MASKING -> openDataMaskingAt(tabs, initialIndex, (DataMaskingTask)item);
            case DCS -> openDcsAt(tabs, initialIndex, (DataCompareSyncTask)item);
            case JSON_IMPORT -> openJsonImportAt(tabs, initialIndex, (JsonImportTask)item);
            case CSV_IMPORT -> openCsvImportAt(tabs, initialIndex, (CsvImportTask)item);
            case SQL_IMPORT -> openSqlImportAt(tabs, initialIndex, (SqlImportTask)item);
            case COLLECTION_IMPORT -> openCollectionImportAt(tabs, initialIndex, (CollectionImportTask)item);
            case BSON_FOLDER_IMPORT -> openBsonFolderImportAt(tabs, initialIndex, (BsonFolderImportTask)item);
            case BSON_ARCHIVE_IMPORT -> openBsonArchiveImportAt(tabs, initialIndex, (BsonArchiveImportTask)item);
            case INTELLISHELL_SCRIPT -> openIntelliShellScriptAt(tabs, initialIndex, (IntelliShellScriptTask)item);
        }
    }

    /**
     * Order matters: focus an existing tab first, then create the tab item, build the content, set
     * its title and control, select it and reapply the window's view state. Map tracking comes
     * last, after the factory has returned the content.
     */
    private void showTab(t3.utils.ao.tabs.TabManager tabs, int initialIndex, SavedItem item, Function<TabContext, TabContent> openTab) {
        if (focusIfOpen(item)) {
            return;
        }
        // A missing or disposed manager falls back to the main window's tabs. The index resets to
        // -1 because the requested position referred to the other manager.
        if (null == tabs || tabs.isDisposed()) {
            tabs = appWindow.getTabs();
            initialIndex = -1;
        }
        DockTabFolder container = tabs.getFocusedFolder();
        DTabItem tabItem = tabs.addTab(container, initialIndex, false);
        tabItem.setShowClose(true);
        // The context bundles the manager, the new tab item, its container and the saved item,
        // which factories read as context.source.
        TabContext context = new TabContext(this, tabItem, container, item);
        TabContent tab = openTab.apply(context);
        tabItem.setText(item.getName());
        tabItem.setControl(tab);
        tabs.selectTab(tabItem);
        appWindow.applyViewState(appWindow.getShell());
        untrackOnDispose(tab);
        tabsById.put(item.getId(), tab);
    }

    /**
     * A null manager makes showTab use the main window's tabs, and -1 is passed as the position.
     */
    public void openExport(ExportTask task) {
        openExportAt(null, -1, task);
    }

    public void openExportIn(t3.utils.ao.tabs.TabManager tabs, ExportTask task) {
        openExportAt(tabs, -1, task);
    }

    /**
     * The tab is built over task.duplicate(), and that same copy is loaded into it, not the stored
     * task object.
     */
    private void openExportAt(t3.utils.ao.tabs.TabManager tabs, int initialIndex, ExportTask task) {
        showTab(tabs, initialIndex, task, context -> {
            ExportTask t = (ExportTask)task.duplicate();
            ExportTab tab = ExportTab.createForTask(context.container, context.tabItem, t);
            tab.loadTask(t);
            return tab;
        });
    }

    public void openReschema(t3.utils.ao.tabs.TabManager tabs, ReschemaTask reschema) {
        openReschemaAt(tabs, -1, reschema);
    }

    /**
     * The feature check runs before showTab, so when it fails even an already open reschema tab is
     * not focused. The same holds for the SQL import, migration and data masking openers.
     */
    private void openReschemaAt(t3.utils.ao.tabs.TabManager tabs, int initialIndex, ReschemaTask reschema) {
        if (!t3.utils.AppInfo.checkFeature(appWindow.getShell(), t3.utils.Feature.RESCHEMA)) {
            return;
        }
        showTab(tabs, initialIndex, reschema, context -> {
            ReschemaTask r = (ReschemaTask)context.source.duplicate();
            ReschemaTab tab = ReschemaTab.create(context.container, context.tabItem, r);
            tab.loadTask(r);
            return tab;
        });
    }

    public void openCsvImport(t3.utils.ao.tabs.TabManager tabs, CsvImportTask task) {
        openCsvImportAt(tabs, -1, task);
    }

    /**
     * Duplicates context.source, which is the same item as task. The import target is then
     * resolved from that copy.
     */
    private void openCsvImportAt(t3.utils.ao.tabs.TabManager tabs, int initialIndex, CsvImportTask task) {
        showTab(tabs, initialIndex, task, context -> {
            CsvImportTask taskCopy = (CsvImportTask)context.source.duplicate();
            return CsvImportTab.create(context.container, context.tabItem, taskCopy, taskCopy.getCsvTarget().resolveTarget());
        });
    }

    public void openBsonArchiveImport(t3.utils.ao.tabs.TabManager tabs, BsonArchiveImportTask task) {
        openBsonArchiveImportAt(tabs, -1, task);
    }

    /**
     * Unlike the export, reschema and CSV openers, this opener and the folder, collection, JSON
     * and SQL import openers pass the saved task itself rather than a duplicate.
     */
    private void openBsonArchiveImportAt(t3.utils.ao.tabs.TabManager tabs, int initialIndex, BsonArchiveImportTask task) {
        showTab(tabs, initialIndex, task, context ->
            BsonArchiveImportTab.create(context.container, context.tabItem, task.getTarget().resolveTarget(), task));
    }

    public void openBsonFolderImport(t3.utils.ao.tabs.TabManager tabs, BsonFolderImportTask task) {
        openBsonFolderImportAt(tabs, -1, task);
    }

    private void openBsonFolderImportAt(t3.utils.ao.tabs.TabManager tabs, int initialIndex, BsonFolderImportTask task) {
        showTab(tabs, initialIndex, task, context ->
                BsonFolderImportTab.create(context.container, context.tabItem, task.getTarget().resolveTarget(), task, task.getFolder()));
    }

    public void openCollectionImport(t3.utils.ao.tabs.TabManager tabs, CollectionImportTask task) {
        openCollectionImportAt(tabs, -1, task);
    }

    private void openCollectionImportAt(t3.utils.ao.tabs.TabManager tabs, int initialIndex, CollectionImportTask task) {
        showTab(tabs, initialIndex, task, context ->
                CollectionImportTab.create(context.container, context.tabItem, task, task.getTarget().resolveTarget()));
    }

    public void openJsonImport(t3.utils.ao.tabs.TabManager tabs, JsonImportTask task) {
        openJsonImportAt(tabs, -1, task);
    }

    private void openJsonImportAt(t3.utils.ao.tabs.TabManager tabs, int initialIndex, JsonImportTask task) {
        showTab(tabs, initialIndex, task, context ->
                JsonImportTab.create(context.container, context.tabItem, task, task.getTarget().resolveTarget()));
    }

    public void openSqlImport(t3.utils.ao.tabs.TabManager tabs, SqlImportTask task) {
        openSqlImportAt(tabs, -1, task);
    }

    /**
     * Activity is logged inside the factory, so it is recorded only when a new tab is built. It is
     * not logged when an open tab is focused or the feature check fails.
     */
    private void openSqlImportAt(t3.utils.ao.tabs.TabManager tabs, int initialIndex, SqlImportTask task) {
        if (!t3.utils.AppInfo.checkFeature(appWindow.getShell(), t3.utils.Feature.SQL_IMPORT)) {
            return;
        }
        showTab(tabs, initialIndex, task, context -> {
            ActivityLogger.INSTANCE.logOpenedSqlImportTab();
            return SqlImportTab.createFromJob(context.container, context.tabItem, task.getTarget().resolveTarget(), task);
        });
    }

    public void openMigrationFromSql(t3.utils.ao.tabs.TabManager tabs, MigrationFromSqlTask task) {
        openMigrationFromSqlAt(tabs, -1, task);
    }

    /**
     * Uses the source's SQL connection and the same SQL_MIGRATION feature gate as the to-SQL
     * opener.
     */
    private void openMigrationFromSqlAt(t3.utils.ao.tabs.TabManager tabs, int initialIndex, MigrationFromSqlTask task) {
        if (!t3.utils.AppInfo.checkFeature(appWindow.getShell(), t3.utils.Feature.SQL_MIGRATION)) {
            return;
        }
        showTab(tabs, initialIndex, task, context -> {
            ActivityLogger.INSTANCE.logOpenedMigrationFromSqlTab();
            return MigrationFromSqlTab.create(context.container, context.tabItem,
                    task.getSqlSource().getSqlConnection(), task);
        });
    }

    public void openMigrationToSql(t3.utils.ao.tabs.TabManager tabs, MigrationToSqlTask task) {
        openMigrationToSqlAt(tabs, -1, task);
    }

    /**
     * The tab is built against the target's SQL connection; logging happens only on a new tab.
     */
    private void openMigrationToSqlAt(t3.utils.ao.tabs.TabManager tabs, int initialIndex, MigrationToSqlTask task) {
        if (!t3.utils.AppInfo.checkFeature(appWindow.getShell(), t3.utils.Feature.SQL_MIGRATION)) {
            return;
        }
        showTab(tabs, initialIndex, task, context -> {
            ActivityLogger.INSTANCE.logOpenedMigrationToSqlTab();
            return MigrationToSqlTab.openJob(context.container, context.tabItem,
                    task.getSqlTarget().getTargetConnection(), task);
        });
    }

    /**
     * Reached only through openTab. One duplicateTask copy supplies the script job, the creation
     * argument and the loaded task.
     */
    private void openIntelliShellScriptAt(t3.utils.ao.tabs.TabManager tabs, int initialIndex, IntelliShellScriptTask item) {
        showTab(tabs, initialIndex, item, context -> {
            IntelliShellScriptTask task = item.duplicateTask();
            IntelliShellScriptTab tab = IntelliShellScriptTab.create(context.container, context.tabItem,
                    task.getScriptJob(), task);
            tab.load(task);
            return tab;
        });
    }

    public void openDcs(t3.utils.ao.tabs.TabManager tabs, DataCompareSyncTask task) {
        openDcsAt(tabs, -1, task);
    }

    /**
     * Resolves each source and target connection id of the stored comparison through
     * ConnectionManager's open connections, keeping their order. Each list gets one entry per id.
     * The tab is then created and loaded with both lists and the comparison.
     */
    private void openDcsAt(t3.utils.ao.tabs.TabManager tabs, int initialIndex, DataCompareSyncTask task) {
        showTab(tabs, initialIndex, task, context -> {
            ComparisonResult result = task.getSettings().getComparison();
            List<Connection3> sources = new ArrayList<>();
            for (UUID connectionId : result.getSourceConnectionIds()) {
                sources.add(ConnectionManager.getInstance().getOpenConnection(connectionId));
            }
            List<Connection3> destinations = new ArrayList<>();
            for (UUID connectionId : result.getTargetConnectionIds()) {
                destinations.add(ConnectionManager.getInstance().getOpenConnection(connectionId));
            }
            ActivityLogger.INSTANCE.logOpenedDataCompareAndSync();
            DataCompareTab tab = DataCompareTab.create(context.container, context.tabItem,
                    task, appWindow.createCallback(), true);
            tab.load(sources, destinations, task.getSettings().getComparison());
            return tab;
        });
    }

    /**
     * Only tabs whose control implements Refreshable are refreshed. Unopened items and other
     * controls are ignored.
     */
    public void refreshTab(SavedItem item) {
        if (isOpen(item)) {
            Control control = tabsById.get(item.getId());
            if (control instanceof t3.utils.Refreshable) {
                ((t3.utils.Refreshable) control).refresh();
            }
        }
    }

    public void openDataMasking(t3.utils.ao.tabs.TabManager tabs, DataMaskingTask task) {
        openDataMaskingAt(tabs, -1, task);
    }

    /**
     * Gated by the DATA_MASKING feature. The tab uses the source collection's connection.
     */
    private void openDataMaskingAt(t3.utils.ao.tabs.TabManager tabs, int initialIndex, DataMaskingTask task) {
        if (!t3.utils.AppInfo.checkFeature(appWindow.getShell(), t3.utils.Feature.DATA_MASKING)) {
            return;
        }
        showTab(tabs, initialIndex, task, context -> {
            ActivityLogger.INSTANCE.logDataMaskingOpened();
            return DataMaskingTab.createFromJob(context.container, context.tabItem,
                    task.getSourceCollection().getConnection(), task);
        });
    }

    /**
     * A separate path that does not go through showTab. It has no fallback for a null or disposed
     * manager, uses the addTab overload without a position, and does not reapply view state. The
     * tab is built from a copy of the stored job and loaded with duplicateTask(). When
     * shouldAddNextInstruction is true, unit 1 is opened for editing. Tracking happens last, as in
     * showTab.
     */
    public void openIntelliShellScript(t3.utils.ao.tabs.TabManager tabs, IntelliShellScriptTask scriptJobSpec, boolean shouldAddNextInstruction) {
        if (focusIfOpen(scriptJobSpec)) {
            return;
        }
        ScriptJob scriptJob = scriptJobSpec.getStoredJob().copy();
        String reportName = scriptJobSpec.getName();
        DockTabFolder container = tabs.getFocusedFolder();
        DTabItem tabItem = tabs.addTab(container, false);
        tabItem.setShowClose(true);
        tabItem.setText(reportName);
        IntelliShellScriptTab page = IntelliShellScriptTab.create(container, tabItem, scriptJob, scriptJobSpec);
        ActivityLogger.INSTANCE.logIntelliShellScriptTabOpened();
        page.load(scriptJobSpec.duplicateTask());
        tabItem.setControl(page);
        tabs.selectTab(tabItem);
        if (shouldAddNextInstruction && null != page) {
            page.editUnitByNumber(1);
        }
        untrackOnDispose(page);
        tabsById.put(scriptJobSpec.getId(), page);
    }
}
