/*
 * Implements a connection-bound editor tab that lists the stored history entries of one
 * collection, previews each entry's saved documents and restores them into that collection. A
 * fresh tab builds its full view in initialize; a tab rebuilt from saved session state starts with
 * a notice and a reload button, looks its connection up later, and builds the full view through
 * reinitialize. The shared entries list is the table viewer's input: reloadEntries refills it from
 * the history service, and reloadDocumentsAsync fills restoreResults in the background, posting
 * each map write to the UI thread. onRestore picks a path by the selected row's status: scan for
 * conflicts with an AnalysisService, restore directly through the RestoreRunner, or ask the user
 * through ApplyActionDialog, and a successful restore deletes the entry. Keyboard shortcuts call
 * the on* handlers only while the matching toolbar item is enabled, so updateButtons governs both.
 */
package t3.eldanex.gui.history;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.comparison.model.AnalysisOptions;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DatabaseInfoBar;
import app.eldanex.gui.ObjectKind;
import t3.recovery.AnalysisService;
import app.deletion.DeletionSession;
import t3.recovery.history.ConnectionRef;
import t3.recovery.history.model.HistoryDocument;
import t3.recovery.history.model.HistoryEntry;
import t3.recovery.history.service.HistoryException;
import t3.recovery.history.service.HistoryService;
import t3.utils.CopyCanceledException;
import t3.utils.PageResult;
import t3.utils.NavigationType;
import t3.utils.TabNavigation;
import t3.utils.TextUtils2;
import t3.utils.analytics.ActivityLogger;
import t3.utils.DocumentConverter;
import app.utils.connman.Connection3;
import t3.utils.docking.BaseTabFolder;
import t3.utils.docking.CollectionTreeListener;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.docsview.CellNavigation;
import t3.utils.docsview.DocumentSet;
import t3.utils.docsview.FieldsTableViewer;
import t3.utils.gui.Spinner;
import t3.utils.gui.EditorActivation;
import t3.utils.gui.LayoutHelper;
import t3.utils.gui.SpinnerSize;
import t3.utils.gui.ToolBarHost;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.NamedItem;
import t3.utils.workspace.Workspace;

/**
 * Implements CollectionTreeListener so that refreshTree can follow a rename of the shown
 * collection once initialize has registered the tab with the connection tree.
 */
public class CollectionHistoryTab
        extends t3.utils.ao.tabs.ConnectionBoundEditor
        implements t3.eldanex.gui.session.Persistable, CollectionTreeListener, PageResult {
    
    /**
     * Vertical split with the toolbar and history table above and the preview and conflicts folder
     * below; its shell also parents each restore progress dialog.
     */
    private t3.utils.docking.SplitPane          splitter;
    
    /**
     * Live connection; in a tab rebuilt from session state it is null until the scheduled
     * restoreConnection finds it, and it stays null if the lookup fails. getColor and getState
     * test for that null.
     */
    app.utils.connman.Connection3 connection2;
    /**
     * Connection id read from saved state; getState writes it back while connection2 is still
     * null, so the id survives another save.
     */
    private String                      savedConnectionId;
    /**
     * Fixed for the tab's whole life, unlike collectionName, which refreshTree replaces after a
     * rename.
     */
    final   String                      databaseName;
    /**
     * Keyed by the boxed history entry id and filled on the UI thread with sets loaded by loadAllResults. Lookups
     * must pass a long, because an Integer key never equals a Long key and would always miss.
     */
    final   HashMap                     restoreResults = new HashMap();
    /**
     * HistoryRow objects, set as the table viewer's input. reloadEntries clears and refills this
     * same list, and loadAllResults copies it on the UI thread before reading it in the
     * background.
     */
    private final List          entries = new ArrayList();
    
    /**
     * Created in initialize with a three-second duration; in the placeholder tab it is null until
     * reinitialize runs, and every reload and on* handler reads it.
     */
    private t3.recovery.history.service.HistoryService             historyService;
            /**
             * Performs the actual restores, and stores a pending RestoreRequest when conflicts are
             * found while the tab is hidden. Once hasFailed reports true, updateButtons disables
             * all four toolbar items.
             */
            RestoreRunner                   restoreTask;
            String                          collectionName;
            app.utils.connman.ProgressDialog progressDialog;
            /**
             * The conflicts page of pageBook, kept from createConflictArea.
             */
            RestoreConflictsTab             scanPanel;
            /**
             * Declared volatile, so a write from another thread is visible to the UI thread that
             * reads it in onRestore. For rows whose status is CONFLICTS_EXIST, it is handed to
             * ApplyActionDialog as the conflict data.
             */
            volatile t3.comparison.model.Snapshot            latestSnapshot;
            /**
             * Conflict scan created for each restore of a NOT_DEFINED row. It is aborted by a new
             * table selection, by the progress dialog's cancel or by a confirmed close. While it
             * runs unpaused, updateButtons disables every toolbar item.
             */
            AnalysisService                     restoreJob;
    
    private DatabaseInfoBar             headerPanel;
    /*package*/                         Table historyTable;
    /*package*/                         FieldsTableViewer historyViewer;
    /*package*/                         BaseTabFolder pageBook;
    
    ToolItem                        refreshItem,
                                    restoreItem;
    private ToolItem                        removeItem;
    ToolItem                        emptyItem;
    private Workspace                       workspace;
    Button                          reloadButton;
    /**
     * Switches the tab between the session notice panel and the full view by setting topControl.
     */
    private StackLayout                     stackLayout;
    
    /**
     * Public entry point for a fresh tab: the full constructor builds the view and starts loading,
     * then loadContent gives the table focus. The checked exceptions declared by initialize reach
     * the caller.
     */
    public static CollectionHistoryTab create(Composite parent,
                                              DTabItem connectionTabItem,
                                              Workspace w,
                                              Connection3 connection,
                                              String databaseName,
                                              String collectionName) throws HistoryException, TimeoutException {
        CollectionHistoryTab section = new CollectionHistoryTab(parent, connectionTabItem, w, connection, databaseName, collectionName);
        section.loadContent();
        return section;
    }
    
    /**
     * Creates a placeholder tab without a connection. It tells the user that the session restore did not
     * keep the collection history results and offers to reload them.
     */
    private CollectionHistoryTab(Composite parent,
                                 t3.utils.ao.tabs.DTabItem connectionTabItem,
                                 Workspace workspace,
                                 String databaseName,
                                 String collectionName) {
        // Passes a null connection to the superclass; the full view is only built later, through
        // reinitialize.
        super(parent, SWT.NONE, null);
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.workspace = workspace;
        // Sets the tab text here because initialize, which sets it for full tabs, does not run
        // yet.
        connectionTabItem.setText("Collection History");
        
        // The stack layout must be installed before showSessionRestoreNotice, which assigns its
        // topControl.
        stackLayout = new StackLayout();
        setLayout(stackLayout);
        
        showSessionRestoreNotice();
    }
    
    private CollectionHistoryTab(Composite parent,
                          t3.utils.ao.tabs.DTabItem connectionTabItem,
                          Workspace w,
                          app.utils.connman.Connection3 connection,
                          String databaseName,
                          String collectionName) throws TimeoutException, HistoryException {
        super(parent, SWT.NONE, connection);
        this.connection2 = connection;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.workspace = w;
        
        // Set before initialize, which adds the full view as a stack child and makes it
        // topControl.
        stackLayout = new StackLayout();
        setLayout(stackLayout);
        
        // Runs after the fields above are assigned, because createHeaderPanel and refreshText read
        // connection2, databaseName and collectionName.
        initialize(connectionTabItem, w, connection, databaseName);
    }
    
    @Override
    public boolean isAvailable() {
        // Availability is tied to closing, so a running restore triggers the same confirmation as
        // closing the tab.
        return confirmClose();
    }
    
    @Override
    public boolean confirmClose() {
        // && binds tighter than ||, so this prompts only when the scan exists and is unfinished,
        // or the restore runner exists and is unfinished.
        if (restoreJob != null && !restoreJob.isFinished() || restoreTask != null && !restoreTask.isFinished()) {
            boolean confirmed = MessageDialogs.confirm(getShell(),
                    "Close tab",
                    "A document restore operation is currently running.\n" +
                    "\n" +
                    "Do you want to interrupt it and close the tab?",
                    "Interrupt and Close");
            // On confirmation the unfinished jobs are stopped before the tab closes; on refusal
            // nothing is stopped, and returning false keeps the tab open.
            if (confirmed) {
                if (restoreJob != null && !restoreJob.isFinished()) {
                    restoreJob.abort();
                }
                if (!restoreTask.isFinished()) {
                    restoreTask.cancel();
                }
            }
            return confirmed;
        }
        return true;
    }
    
    /*package*/ final void updateButtons() {
        // Example: two entries, one selected, and a paused scan give scanning false, so all four
        // items are enabled. While an unpaused scan runs, all four are disabled, refresh included.
        // With no entries, only refresh can be enabled.
        boolean isEmpty = entries.isEmpty();
        boolean isSelection = !historyViewer.getSelection().isEmpty();
        boolean scanning = restoreJob != null && !restoreJob.isFinished() && !restoreJob.isPaused();
        boolean failed = restoreTask != null && restoreTask.hasFailed();
        restoreItem.setEnabled(!isEmpty && isSelection && !scanning && !failed);
        removeItem.setEnabled(!isEmpty && isSelection && !scanning && !failed);
        emptyItem.setEnabled(!isEmpty && !scanning && !failed);
        refreshItem.setEnabled(!scanning && !failed);
    }
    
    private void reloadEntries() {
        // The list is cleared before the service is asked, so a HistoryException leaves it empty
        // or partly filled rather than stale.
        entries.clear();
        try {
            for (HistoryEntry entry : historyService.listEntries(collectionName)) {
                entries.add(new HistoryRow(this, entry));
            }
        } catch (HistoryException e) {
            WidgetUtils.asyncExec(() -> {MessageDialogs.showError(getShell(), "Error", e);});
        }
        
        // Widget work is posted to the UI thread and skipped once the tab is disposed.
        WidgetUtils.asyncExec(() -> {
            // Posted work can run after the tab closes, so the disposed check guards the viewer
            // and the toolbar items.
            if (!WidgetUtils.isDisposed(this)) {
                historyViewer.refresh();
                updateButtons();
            }
        });
    }
    
    private void reloadDocumentsAsync() {
        // Cleared at once, before the background load, so the preview falls back to an empty set
        // until each entry's documents arrive again.
        restoreResults.clear();
        
        // whenComplete refreshes the table whether loading succeeded or failed; the future it
        // returns fails with the same error, which exceptionally then reports.
        CompletableFuture.runAsync(() -> loadAllResults())
                .whenComplete((ex, th) -> WidgetUtils.asyncExec(() -> historyViewer.refresh()))
                .exceptionally(th -> {
                        WidgetUtils.asyncExec(() -> {MessageDialogs.showError(getShell(), "Error", th);});
                        return null;
                });
    }
    
    private void loadAllResults() {
        final List<HistoryRow> rows = new ArrayList<HistoryRow>();
        // The rows are copied on the UI thread, so the background loop walks a private list while
        // reloadEntries may refill entries.
        WidgetUtils.syncExec(() -> rows.addAll((List<HistoryRow>) entries));
        for (final HistoryRow item : rows) {
            List<Document> documents = new ArrayList<Document>();
            long id = item.record.getId();
            try {
                // Each stored JSON string is parsed into a BSON Document and converted. A
                // HistoryException stops fetching for this entry only: the documents parsed so far
                // are still stored below, and the loop moves on to the next entry.
                for (HistoryDocument d : historyService.fetchDocuments(collectionName, id, 100)) {
                    documents.add(DocumentConverter.convert(Document.parse(d.getJson())));
                }
            } catch (HistoryException e) {
                WidgetUtils.asyncExec(() -> {MessageDialogs.showError(getShell(), "Error", e);});
            }
            final DocumentSet itemSet = new DocumentSet();
            itemSet.setItems(documents, 0);
            // Map writes are posted to the UI thread, the same thread that reads restoreResults in
            // the selection listener and in removeEntry.
            WidgetUtils.asyncExec(() -> restoreResults.put(id, itemSet));
        }
    }
    
    /**
     * Service deletion and local cleanup are independent. If deletion fails, the error is shown
     * but the cached documents are still dropped and the list reloaded, so the surviving entry
     * reappears with an empty preview until the next document reload.
     */
    private void removeEntry(long id) {
        try {
            historyService.deleteEntry(collectionName, id);
        } catch (HistoryException e) {
            WidgetUtils.asyncExec(() -> {MessageDialogs.showError(getShell(), "Error", e);});
        }
        // Posted to the UI thread because restoreResults is only written there, and reloadEntries
        // then refreshes the viewer.
        WidgetUtils.asyncExec(() -> {
            DocumentSet items = (DocumentSet) restoreResults.get(id);
            // The documents are loaded in the background and may not be there yet
            if (items != null) {
                items.clear();
            }
            restoreResults.remove(id);
            reloadEntries();
        });
    }
    
    /*package*/ final void onRefresh() {
        // reloadEntries asks the service on the calling thread, while the document load finishes
        // later in the background; the selected page is reset right away.
        reloadEntries();
        reloadDocumentsAsync();
        // Only the two page types created in createConflictArea are handled; any other page is
        // left unchanged.
        Control page = pageBook.getSelection().getControl();
        if (page instanceof ActionPreviewPanel) {
            final ActionPreviewPanel preview = (ActionPreviewPanel) page;
            preview.showPlaceholder();
        }
        else if (page instanceof RestoreConflictsTab) {
            final RestoreConflictsTab history = (RestoreConflictsTab) page;
            history.showEmptyState();
        }
    }
    
    /*package*/ final void onRemove() {
        // A running delete on the same collection name blocks removing, emptying and restoring
        // alike.
        if (isDeleteInProgress()) {
            showDeleteInProgressError();
            return;
        }
        if (!MessageDialogs.confirm(
                getShell(),
                "Remove from history",
                "This action will permanently delete the selected history entry.\n" +
                "\n" +
                "Are you sure you want to proceed?")) {
            return;
        }
        // Only the first row of the selection is removed.
        TableItem[] items = historyTable.getSelection();
        if (items.length == 0) {
            return;
        }
        HistoryRow row = (HistoryRow)items[0].getData();
        // removeEntry also posts its own reload to the UI thread; this direct reload updates the
        // list without waiting for that.
        removeEntry(row.record.getId());
        reloadEntries();
        // Resets the selected page, which may still show the removed entry's documents or
        // conflicts.
        refreshSelectedPanel();
    }
    
    /*package*/ final void onEmptyHistory() {
        if (isDeleteInProgress()) {
            showDeleteInProgressError();
            return;
        }
        if (!MessageDialogs.confirm(
                getShell(),
                "Empty history for this collection",
                "Are you sure you want to permanently clear all history items for this collection?\n" +
                "\n" +
                "This action cannot be undone.")) {
            return;
        }
        // The service is only called when the list shows entries; the reloads below run in either
        // case.
        if (!entries.isEmpty()) {
            try {
                historyService.clearHistory(collectionName);
            } catch (HistoryException e) {
                WidgetUtils.asyncExec(() -> {MessageDialogs.showError(getShell(), "Error", e);});
            }
        }
        reloadEntries();
        reloadDocumentsAsync();
        refreshSelectedPanel();
        updateButtons();
    }
    
    /*package*/ final void onRestore() {
        if (isDeleteInProgress()) {
            showDeleteInProgressError();
            return;
        }
        // The toolbar item and the Enter shortcut are only enabled with a selection, which makes
        // this row available.
        HistoryRow row = getSelectedEntry();
        // The count is cast to int only for pluralizing; the message itself prints the full long
        // value.
        long documentCount = row.record.getDocumentCount();
        if (!MessageDialogs.confirmWithKey(
                getShell(), 
                "Restore documents", 
                "This will restore " + documentCount + " " + t3.utils.TextUtils2.pluralize("document", (int) documentCount) + ".\n\n" +
                "Would you like to continue?",
                "ddr_restore_documents")) {
            return;
        }
        ActivityLogger.INSTANCE.logCollectionHistoryRestoreOperationInit();
        // Source and target both name this tab's collection on the same connection, with "{}" for
        // both query strings; getDefaultCollectionName and collectionName read the same field.
        final t3.comparison.model.CollectionQuery source = new t3.comparison.model.CollectionQuery(
            connection2.getId(),
            databaseName,
            getDefaultCollectionName(),
            "{}",
            "{}");
        final t3.comparison.model.CollectionQuery target = new t3.comparison.model.CollectionQuery(
            connection2.getId(),
            databaseName,
            collectionName,
            "{}",
            "{}");
        // One comparison with all fields and empty filters, shared by the scan and every dialog
        // below.
        final t3.comparison.model.ComparisonItem comparison = new t3.comparison.model.ComparisonItem(source, target, true,
                new t3.comparison.model.FieldFilter(),
                AnalysisOptions.ALL_FIELDS,
                new t3.comparison.model.FieldFilter(),
                new t3.comparison.model.FieldFilter());
        // Both callbacks post to the UI thread and skip a disposed tab, since they run on
        // whichever thread completes the restore future. They re-enable the folder and close the
        // progress dialog that each restoring branch creates.
        final Runnable on_ok = () -> WidgetUtils.asyncExec(() -> {
            if (!WidgetUtils.isDisposed(this)) {
                pageBook.setEnabled(true);
                progressDialog.close();
                refreshSelectedPanel();
            }
        });
        // On failure the folder is re-enabled and the progress dialog closed before the
        // cancellation check, so a cancelled copy still restores the UI.
        final Consumer<Throwable> on_fail = ex -> WidgetUtils.asyncExec(() -> {
            if (!WidgetUtils.isDisposed(this)) {
                pageBook.setEnabled(true);
                progressDialog.close();
                // A cancelled copy is not reported as a failure
                if ( ex.getCause() instanceof CopyCanceledException ) {
                    return;
                }
                MessageDialogs.showError(getShell(), "Operation failure.", "Document restore process failed.", ex);
            }
        });
        // The same id names the entry to scan, to restore and, after success, to delete.
        long id = row.record.getId();
        if (row.status == ActionStatus.NOT_DEFINED) {
            // Conflicts are not scanned yet: scan for conflicts before restoring
            //
            pageBook.setEnabled(false);

            showRestoreProgress();
            // A new AnalysisService replaces any earlier one, so confirmClose, updateButtons and
            // the selection listener only track the latest scan.
            this.restoreJob = new AnalysisService(comparison, connection2.getMongoClient(), getDatabaseName(), getConnection(), getDefaultCollectionName(), id);
            this.restoreJob.getConflictsAsync()
                    .thenAccept(conflicts -> {
                            // A null result is handled the same way as an empty conflict list.
                            if (conflicts == null || conflicts.getConflicts().isEmpty()) {
                                // No conflicts found: restore all documents directly
                                //
                                restoreTask.restoreAll(id)
                                        .thenAccept(restoreResult -> {
                                                // The history entry is deleted only after a
                                                // successful restore, before the UI callback runs;
                                                // every restoring branch below follows the same
                                                // order.
                                                removeEntry(id);
                                                on_ok.run();
                                            })
                                        .exceptionally(restoreFailure -> {
                                                on_fail.accept(restoreFailure);
                                                return null;
                                            });
                            }
                            else {
                                // Posted to the UI thread because the visibility check and the
                                // dialog are widget calls.
                                WidgetUtils.asyncExec(() -> {
                                    if (getTabItem().getTabControl().isVisible()) {
                                        // Tab is visible
                                        //
                                        ApplyActionDialog dialog = new ApplyActionDialog(getShell(), getDefaultCollectionName(), connection2, source, target, comparison, conflicts);
                                        int code = dialog.open();
                                        // Any result other than OK abandons the restore: the
                                        // folder is re-enabled and the progress dialog closed, and
                                        // the history entry is kept.
                                        if (code == Window.OK) {
                                            restoreTask.restore(id, dialog.getMode(), dialog.getScope(), dialog.getOptions(), dialog.getTarget(), dialog.getFlags())
                                                    .thenAccept(restoreResult -> {
                                                            removeEntry(id);
                                                            on_ok.run();
                                                        })
                                                    .exceptionally(restoreFailure -> {
                                                            on_fail.accept(restoreFailure);
                                                            return null;
                                                        });
                                        }
                                        else {
                                            pageBook.setEnabled(true);
                                            progressDialog.close();
                                        }
                                    }
                                    else {
                                        // Hand the request over to the restore runner for later
                                        //
                                        RestoreRequest request = new RestoreRequest(
                                                this, source, target, comparison, conflicts, on_ok, on_fail, id);
                                        // The request carries both queries, the comparison, the
                                        // conflicts, both callbacks and the entry id. On this path
                                        // the progress dialog stays open and the folder stays
                                        // disabled.
                                        restoreTask.setRunning(true);
                                        restoreTask.setContext(request);
                                    }
                                });
                            }
                        })
                    .exceptionally(analysisFailure -> {
                            // A failed scan is reported through on_fail, which stays silent for a
                            // CopyCanceledException cause, as in every other branch.
                            on_fail.accept(analysisFailure);
                            return null;
                        });
        }
        else if (row.status == ActionStatus.NO_CONFLICTS) {
            // Conflicts are scanned: no conflicts found.
            // Restore the documents without showing the Apply Action Dialog.
            // 
            pageBook.setEnabled(false);
            
            showRestoreProgress();
            restoreTask.restoreAll(id)
                    .thenAccept(restoreResult -> {
                            removeEntry(id);
                            on_ok.run();
                        })
                    .exceptionally(restoreFailure -> {
                            on_fail.accept(restoreFailure);
                            return null;
                        });
        }
        else if (row.status == ActionStatus.CONFLICTS_EXIST) {
            // The dialog opens before any progress UI, so cancelling it changes nothing in the
            // tab; it uses latestSnapshot rather than running a new scan.
            ApplyActionDialog dialog = new ApplyActionDialog(getShell(), getDefaultCollectionName(), connection2, source, target, comparison, latestSnapshot);
            int code = dialog.open();
            if (code == Window.OK) {
                pageBook.setEnabled(false);

                showRestoreProgress();
                
                restoreTask.restore(id, dialog.getMode(), dialog.getScope(), dialog.getOptions(), dialog.getTarget(), dialog.getFlags())
                        .thenAccept(restoreResult -> {
                                removeEntry(id);
                                on_ok.run();
                            })
                        .exceptionally(restoreFailure -> {
                                on_fail.accept(restoreFailure);
                                return null;
                            });
            }
        }
        // Runs as soon as the restore or scan has started, not when it ends; for a NOT_DEFINED row
        // this picks up the new restoreJob and disables the toolbar while it runs unpaused.
        updateButtons();
    }

    /**
     * Resets whichever page is selected: the preview shows its placeholder, the conflicts page its
     * empty state.
     */
    private void refreshSelectedPanel() {
        Control page = pageBook.getSelection().getControl();
        if (page instanceof ActionPreviewPanel) {
            final ActionPreviewPanel preview = (ActionPreviewPanel) page;
            preview.showPlaceholder();
        }
        else if (page instanceof RestoreConflictsTab) {
            final RestoreConflictsTab history = (RestoreConflictsTab) page;
            history.showEmptyState();
        }
    }

    private void showRestoreProgress() {
        // A new dialog is created for each restore, and progressDialog refers to the latest one,
        // which on_ok and on_fail close.
        progressDialog = new app.utils.connman.ProgressDialog(splitter.getShell());
        progressDialog.setDescription("Documents restoring", "");
        // The cancel button only asks; the running work is stopped only after the user confirms.
        progressDialog.setOnCancel(() -> {
                if (MessageDialogs.confirm(getShell(),
                    "Interrupt restore operation",
                    "Interrupting the document restore operation will stop the running task. The documents that have\n" +
                    "already been restored will not be rolled back, and the collection history entry will be kept.\n" +
                    "\n" +
                    "Do you want to interrupt anyway?",
                    "Interrupt")) 
                {
                    restoreJob.abort();
                    restoreTask.cancel();
                    pageBook.setEnabled(true);
                    progressDialog.close();
                    updateButtons();
                }
            });
    }
    
    private boolean isDeleteInProgress() {
        // Only the collection name is passed to the registry, not the database name.
        return DeletionSession.activeRegistry.containsCollection(collectionName);
    }
    
    private void showDeleteInProgressError() {
        MessageDialogs.showWarning(getShell(),
                "Operation Error",
                "Current operation can not be executed, because of ongoing 'delete' operation from the collection '" + collectionName + "'");
    }
    
    /**
     * Returns null with no selection; otherwise the row of the first selected item.
     */
    private HistoryRow getSelectedEntry() {
        TableItem[] items = historyTable.getSelection();
        if (items.length == 0) {
            return null;
        }
        return (HistoryRow) items[0].getData();
    }
    
    /*package*/ final Composite createNoConflictsPanel(Composite host) {
        Composite parent = new Composite(host, SWT.NONE);
        // Single-column grid; the empty labels added first and last grab all spare height, which
        // centers the icon and message vertically.
        parent.setLayout(LayoutBuilder.create().columns(1).equalWidth(false).spacing(0, 0).margins(0, 0).margins(0, 0, 0, 0).build());
        GridData gridData = LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).build();
        parent.setLayoutData(gridData);
        
        Label label = new Label(parent, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        
        Label icon = new Label(parent, SWT.WRAP);
        icon.setImage(IconLoader.load(IconName.Success));
        icon.setLayoutData(LayoutDataBuilder.create().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());
        
        Label message = new Label(parent, SWT.WRAP);
        message.setLayoutData(LayoutDataBuilder.create().minSize(SWT.DEFAULT, 10).align(SWT.CENTER, SWT.CENTER).grab(true, false).build());
        // The time shown is when the panel was built, formatted in the medium localized style.
        message.setText("No restore conflicts found as of " + LocalDateTime.now().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)) + ".\n" +
                "This action is safe to restore.");
        message.setAlignment(SWT.CENTER);
        
        label = new Label(parent, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        return parent;
    }
    
    /*package*/ final Composite createScanningPanel(Composite host) {
        Composite parent = new Composite(host, SWT.NONE);
        // Same vertical centering with filler labels as the no-conflicts panel, but with 5 pixels
        // of vertical spacing between rows.
        parent.setLayout(LayoutBuilder.create().columns(1).equalWidth(false).spacing(0, 5).margins(0, 0).margins(0, 0, 0, 0).build());
        GridData gridData = LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).build();
        parent.setLayoutData(gridData);
        
        Label label = new Label(parent, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        
        Composite content = new Composite(parent, SWT.NONE);
        content.setLayoutData(LayoutDataBuilder.create().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());
        // The spinner starts at once, and the Stop scan listener below receives it.
        Spinner loading = ToolBarHost.createSpinner(content, SWT.CENTER, SpinnerSize.Spinner16x16);
        loading.start();
        
        Label message = new Label(parent, SWT.WRAP);
        message.setLayoutData(LayoutDataBuilder.create().minSize(SWT.DEFAULT, 10).align(SWT.CENTER, SWT.CENTER).grab(true, false).build());
        message.setText("Calculating restore conflicts. Please wait, this may take a while.");
        message.setAlignment(SWT.CENTER);
        
        Button button = new Button(parent, SWT.PUSH);
        button.setText("Stop scan");
        button.setLayoutData(LayoutDataBuilder.create().align(SWT.CENTER, SWT.TOP).grab(true, false).build());
        button.addSelectionListener(new ClearStatusListener(this, loading));
        
        label = new Label(parent, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        return parent;
    }
    
    private void initialize(DTabItem connectionTabItem, Workspace w, Connection3 c, String databaseName) throws TimeoutException, HistoryException {
        // The tab item is given this control, its text and a dispose cleanup listener before
        // refreshText sets the navigation path.
        connectionTabItem.setControl(this);
        connectionTabItem.setText("Collection History");
        connectionTabItem.addDisposeListener(new DisposeCleanupListener(this));
        refreshText();
        
        // Registration lets refreshTree follow renames; the dispose listener unregisters, so a
        // closed tab receives no more tree calls.
        AppWindow.getInstance().getConnectionTree().register(this);
        addDisposeListener((e) -> AppWindow.getInstance().getConnectionTree().unregister(CollectionHistoryTab.this));

        // The service must exist before createHistoryTable, which loads entries through it right
        // away.
        this.historyService = new HistoryService(new ConnectionRef(
                getConnection(),
                databaseName),
                3,
                TimeUnit.SECONDS);
        // The runner is created before the view, so the restore handlers and updateButtons find
        // it.
        this.restoreTask = new RestoreRunner(this, w, c, databaseName);
        
        Composite connPanel = new Composite(this, SWT.NONE);
        connPanel.setLayout(LayoutBuilder.fillDefaults().spacing(0, 0).build());
        // The header comes first in connPanel, then the splitter below it takes the remaining
        // space.
        createHeaderPanel(connPanel);
        t3.utils.docking.WidgetUtils.applyTheme(connPanel);
        
        splitter = new t3.utils.docking.SplitPane(connPanel, SWT.VERTICAL);
        splitter.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        splitter.setSashWidth(WidgetUtils.scale(8));
        
        Composite panel = new Composite(splitter, SWT.NONE);
        panel.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        panel.setLayout(LayoutBuilder.fillDefaults().margins(8, 8, 0, 0).build());
        
        createToolbar(panel);
        createHistoryTable(panel);
        // Built after the history table; refreshContent below resets the selected page, so
        // pageBook must exist by then.
        createConflictArea(splitter);
        // Gives the table area and the conflict area equal halves of the split.
        splitter.setWeights(new int[] {50, 50});
        getFolder().addSelectionListener(new ApplyActionListener(this, c));
        // Shows the full view; in a reinitialized placeholder this hides the notice panel, which
        // stays as a hidden child.
        stackLayout.topControl = connPanel;
        layout(true, true);
        // Reloads entries and documents again after createHistoryTable's own load, and resets the
        // selected page.
        refreshContent();
    }
    
    private void showSessionRestoreNotice() {
        Composite panel = new Composite(this, SWT.NONE);
        panel.setLayout(LayoutBuilder.fillDefaults().build());
        panel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        
        // Empty labels above and below the content grab spare height, so the icon, message and
        // button sit centered vertically.
        Label label = new Label(panel, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());

        label = new Label(panel, SWT.NONE);
        label.setImage(IconLoader.load(IconName.Info));
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).grab(false, false).applyTo(label);

        Label message = new Label(panel, SWT.WRAP);
        GridData gridData = LayoutDataBuilder.create().align(SWT.CENTER, SWT.CENTER).grab(true, false).build();
        message.setLayoutData(gridData);
        message.setAlignment(SWT.CENTER);
        // The text block's trailing backslashes join its lines, so the message is one paragraph
        // that the WRAP label wraps.
        message.setText(
                """
                        Session restore did not save the results of the current collection history as the original \
                        data set may be too large or outdated. You may reload this collection history again to \
                        display updated results."""
            );
        message.pack();

        reloadButton = new Button(panel, SWT.PUSH);
        reloadButton.setLayoutData(LayoutDataBuilder.create().grab(true,false).align(SWT.CENTER, SWT.CENTER).build());
        reloadButton.setText("Reload collection history");
        reloadButton.setEnabled(true);
        // The reload button's listener gets this tab.
        reloadButton.addSelectionListener(new OpenHistoryTabListener(this));
        panel.layout();
        stackLayout.topControl = panel;
        
        label = new Label(panel, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
    }
    
    /*package*/ final void reinitialize() throws TimeoutException, HistoryException {
        // Builds the full view on the existing tab item. It needs connection2, which is only set
        // once the scheduled restoreConnection has found the connection.
        initialize(getTabItem(), workspace, connection2, databaseName);
    }
    
    private void createHeaderPanel(Composite host) {
        Composite panel = new Composite(host, SWT.NONE);
        panel.setLayout(LayoutBuilder.fillDefaults().margins(8, 5).build());
        panel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        
        // The header is shared through getOrCreate with the connection, database and collection.
        headerPanel = DatabaseInfoBar.getOrCreate(panel, connection2, getDatabaseName(), getDefaultCollectionName(), ObjectKind.COLLECTION, Optional.empty());
    }
    
    private void createToolbar(Composite host) {
        Composite container = new Composite(host, SWT.NONE);
        container.setLayout(LayoutBuilder.fillDefaults().margins(0, 5).build());
        container.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).build());

        Composite toolbarContainer = new Composite(container, SWT.NONE);
        toolbarContainer.setLayoutData(LayoutDataBuilder.create().align(SWT.LEAD, SWT.CENTER).span(1, 1).grab(false, false).build());
        toolbarContainer.setLayout(LayoutHelper.gridLayout(1));

        ToolBar bar = (ToolBar) WidgetFactory.TOOLBAR.create(toolbarContainer);
        bar.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
        
        // Refresh starts enabled; the other three items stay disabled until updateButtons runs.
        refreshItem     = new ToolItem (bar, SWT.PUSH);
        refreshItem.setImage(IconLoader.load(IconName.Refresh));
        refreshItem.addSelectionListener(new RefreshButtonListener(this));
        
        new ToolItem(bar, SWT.SEPARATOR | SWT.VERTICAL);

        restoreItem     = new ToolItem (bar, SWT.PUSH);
        restoreItem.setImage(IconLoader.load(IconName.Undo));
        restoreItem.setText("Restore documents");
        restoreItem.setEnabled(false);
        restoreItem.addSelectionListener(new RestoreButtonListener(this));

        new ToolItem(bar, SWT.SEPARATOR | SWT.VERTICAL);

        removeItem        = new ToolItem(bar, SWT.PUSH);
        removeItem.setImage(IconLoader.load(IconName.Delete));
        removeItem.setText("Remove from history");
        removeItem.setEnabled(false);
        removeItem.addSelectionListener(new RemoveButtonListener(this));
        
        emptyItem = new ToolItem(bar, SWT.PUSH);
        emptyItem.setImage(IconLoader.load(IconName.Broom));
        emptyItem.setText("Empty history for this collection");
        emptyItem.setEnabled(false);
        emptyItem.addSelectionListener(new EmptyButtonListener(this));
    }

    private void createHistoryTable(Composite host) {
        Composite tablePanel = new Composite(host, SWT.BORDER);
        tablePanel.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        // 1. Create SWT Table widget
        historyTable = (Table) WidgetFactory.TABLE.create(tablePanel);
        historyTable.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        // 2. Create Viewer
        historyViewer = new FieldsTableViewer(historyTable);

        CellNavigation navigation = new CellNavigation(historyViewer);
        // The focus cell manager and the editor activation strategy are installed on the viewer
        // before any column is added.
        TableViewerFocusCellManager focusCell = new TableViewerFocusCellManager(historyViewer, navigation);
        historyViewer.setFocusCellManager(focusCell);
        ColumnViewerEditorActivationStrategy activation = new EditorActivation(historyViewer);
        TableViewerEditor.create(historyViewer, focusCell, activation, 40);

        // 3. Create Columns (Action, Date, Size)
        TableViewerColumn nameCol       = new TableViewerColumn(historyViewer, SWT.LEFT);
        // Three columns: action, change date and size, each with its own label provider that gets
        // this tab.
        nameCol.setLabelProvider(new DeletedCountLabelProvider(this));
        nameCol.getColumn().setText("Action");
        nameCol.getColumn().setWidth(400);
        nameCol.getColumn().setResizable(true);

        TableViewerColumn dateCol = new TableViewerColumn(historyViewer, SWT.LEFT);
        dateCol.setLabelProvider(new ChangeDateLabelProvider(this));
        dateCol.getColumn().setText("Change performed on");
        dateCol.getColumn().setWidth(300);
        dateCol.getColumn().setResizable(true);

        TableViewerColumn sizeCol = new TableViewerColumn(historyViewer, SWT.LEFT);
        sizeCol.setLabelProvider(new ColumnTextProvider(this));
        sizeCol.getColumn().setText("Size");
        sizeCol.getColumn().setWidth(300);
        sizeCol.getColumn().setResizable(true);

        // 4. Size the columns by weight
        TableColumnLayout layout = new TableColumnLayout();
        // JFace ColumnWeightData takes a weight and a minimum width; equal weights of 2 share
        // spare width evenly, with 400, 300 and 300 pixels as the minimums.
        layout.setColumnData(nameCol.getColumn(), new ColumnWeightData(2, 400));
        layout.setColumnData(dateCol.getColumn(), new ColumnWeightData(2, 300));
        layout.setColumnData(sizeCol.getColumn(), new ColumnWeightData(2, 300));
        tablePanel.setLayout(layout);

        // 5. Set Content Provider
        historyViewer.setContentProvider(new ActionContentProvider(this));
        
        // 6. Add selection listener
        historyViewer.addSelectionChangedListener((event) -> {
                // Nothing is done while the viewer has selection disabled or the selection is
                // empty, but updateButtons still runs.
                if (historyViewer.isSelectionEnabled() && !historyViewer.getSelection().isEmpty()) {
                    // Abort a running conflict scan before handling the new selection
                    //
                    if (restoreJob != null && !restoreJob.isFinished()) {
                        restoreJob.abort();
                    }
                    HistoryRow row = (HistoryRow) historyViewer.getStructuredSelection().getFirstElement();
                    Control page = pageBook.getSelection().getControl();
                    if (page instanceof ActionPreviewPanel) {
                        final ActionPreviewPanel preview = (ActionPreviewPanel) page;
                        // An entry whose documents have not loaded yet previews as an empty set
                        // rather than failing.
                        DocumentSet items = 
                            (DocumentSet) restoreResults.getOrDefault(
                                    row.record.getId(), 
                                    new DocumentSet()
                                );
                        preview.showPreview(items.getItems());
                    }
                    else if (page instanceof RestoreConflictsTab) {
                        final RestoreConflictsTab history = (RestoreConflictsTab) page;
                        // Buttons are updated before the row goes to the conflicts page; a
                        // HistoryException from there is shown without closing anything.
                        updateButtons();
                        try {
                            history.runRestore(row);
                        } catch (HistoryException e) {
                            MessageDialogs.showError(getShell(), "Operation error", e);
                        }
                    }
                }
                updateButtons();
            });
        
        Menu menu = new Menu(historyTable);
        menu.addMenuListener(new ContextMenuListener(this, menu));
        ShortcutRegistry registry = new ShortcutRegistry();
        // Each shortcut is guarded by its toolbar item's enabled state, so keys and buttons follow
        // the same rules: Enter restores and Shift+Delete empties the history.
        registry.bind(Action2.MAIN_MENU_VIEW_REFRESH_VIEW).when(() -> refreshItem.getEnabled()).then(this::onRefresh);
        registry.forKey(SWT.CR).when(() -> restoreItem.getEnabled()).then(this::onRestore);
        registry.bind(Action2.GENERAL_REMOVE_ITEM).when(() -> removeItem.getEnabled()).then(this::onRemove);
        registry.onKeyCombination(SWT.SHIFT, SWT.DEL).when(() -> emptyItem.getEnabled()).then(this::onEmptyHistory);
        ShortcutBinder.bind(historyTable, registry);
        historyTable.setMenu(menu);
        
        // 7. Bind the history entries as input
        historyViewer.setInput(entries);
        
        // 8. Load the history entries and their documents
        reloadEntries();
        // The entries load on this thread and the documents load in the background.
        reloadDocumentsAsync();
    }

    private void createConflictArea(Composite host) {
        Composite content = new Composite(host, SWT.NONE);
        content.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        content.setLayout(LayoutBuilder.fillDefaults().margins(8, 8, 0, 8).build());
        
        pageBook = WidgetUtils.createTabFolder(content);
        pageBook.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        // The folder's selection listener gets this tab.
        pageBook.addSelectionListener(new SelectionPreviewListener(this));

        // The preview page is created first, then the conflicts page; onRefresh,
        // refreshSelectedPanel and the selection listener switch on exactly these two types.
        new ActionPreviewPanel(this, pageBook, SWT.NONE);
        scanPanel = new RestoreConflictsTab(this, pageBook, SWT.NONE);
    }
    
    @Override
    public Color getColor() {
        // A placeholder tab without a connection has no color.
        if (connection2 == null) {
            return null;
        }
        // A color set for the "$CollectionHistory" key wins. Otherwise the lookup falls back to
        // "$System" for system collections and "$Collections" for all others.
        Color color = connection2.getAppearance().getColor(getDatabaseName(), "$CollectionHistory", getDefaultCollectionName());
        if (color != null) {
            return color;
        }
        else {
            return connection2.getAppearance().getColor(getDatabaseName(), app.utils.connman.Connection3.isSystemCollection(getDatabaseName(), getDefaultCollectionName()) ? "$System" : "$Collections", getDefaultCollectionName());
        }
    }
    
    @Override
    public boolean allowsDuplicate() {
        // Opening the same history twice is refused.
        return false;
    }
    
    @Override
    public String getDatabaseName() {
        return databaseName;
    }
    
    @Override
    public String getDefaultCollectionName() {
        return collectionName;
    }
    
    @Override
    protected void refreshText() {
        DTabItem tabItem = getTabItem();
        // The tab item may already be disposed while the tab is closing.
        if (t3.utils.docking.WidgetUtils.isDisposed(tabItem)) {
            return;
        }
        TabNavigation.setPath(
            tabItem, 
            NavigationType.COLLECTION_HISTORY, 
            app.utils.connman.Connection3.databaseLabel(connection2, databaseName), 
            app.utils.connman.Connection3.collectionLabel(connection2, databaseName, collectionName));
    }

    @Override
    public void refreshTree(app.utils.connman.Connection3 connection, DatabaseNode selected, NamedItem selection, String newCollectionName) {
        if (WidgetUtils.isDisposed(this)) {
            return;
        }
        // A rename is only followed when all three arguments are non-null; refreshText runs in
        // every case.
        if (connection != null && selected != null && selection != null) {
            // Follow a rename of the collection shown in this tab
            //
            if (getDefaultCollectionName() != null
                    &&
                connection2.getId().equals(connection.getId())
                    &&  
                getDatabaseName().equals(selected.getName())
                    && 
                getDefaultCollectionName().equals(selection.getName()))
            {
                // Matches connection id, database name and the old collection name; the new name
                // then drives the header, the service calls and the reload.
                collectionName = newCollectionName;
                headerPanel.setCollectionDisplay(newCollectionName);
                headerPanel.layout(true, true);
                refreshContent();
            }
        }
        refreshText();
    }

    @Override
    public Connection3 getConnection() {
        return connection2;
    }

    /*package*/ final void loadContent() {
        // Called by create once the full view exists.
        historyTable.setFocus();
    }

    /*package*/ final void refreshContent() {
        onRefresh();
    }

    public String getCollectionName() {
        return collectionName;
    }

    /*package*/ final String getHistorySource() {
        return databaseName;
    }

    /*package*/ final Connection3 getHistoryTarget() {
        return connection2;
    }

    /*package*/ final String getRestoredCollectionName() {
        return collectionName;
    }

    @Override
    public t3.utils.state.PropertyBag getState() {
        // The factory type doubles as the property bag that the session saves.
        PropertyBag bag = new CollectionHistoryTabFactory();
        bag.put("CollectionHistoryTabState", toMap());
        // The saved id falls back to savedConnectionId when the connection was never found, so a
        // later save keeps the reference.
        bag.put("sourceConnectionId", connection2 != null ? connection2.getId().toString() : savedConnectionId);
        return bag;
    }
    
    private Map<String, Object> toMap() {
        // The factory constructor reads these back under CollectionHistoryTabState.databaseName
        // and CollectionHistoryTabState.collectionName.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("databaseName", databaseName);
        map.put("collectionName", collectionName);
        
        return map;
    }

    private Connection3 restoreConnection(PropertyBag bag, String connectionId) {
        String requestId = (String) bag.get(connectionId);
        // UUID.fromString throws on a malformed id string.
        UUID connectionUUID = UUID.fromString(requestId);
        Connection3 connection3 = AppWindow.getInstance().getController().getConnection(connectionUUID, false);
        if (connection3 != null) {
            return connection3;
        }
        // When the connection is gone, the tab is disabled and null returned, so connection2 stays
        // null and getState keeps writing savedConnectionId.
        disable();
        return null;
    }
    
    CollectionHistoryTab(final CollectionHistoryTabFactory bag, final ParamMap properties) throws HistoryException, TimeoutException {
        // Goes through the placeholder constructor, so the tab opens on the session notice; the
        // application controller is passed as the workspace.
        this((Composite) properties.get("parent"), (DTabItem)properties.get("tabItem"), 
                AppWindow.getInstance().getController(),
        (String) bag.get("CollectionHistoryTabState.databaseName"),
        (String) bag.get("CollectionHistoryTabState.collectionName"));
        
        // Stored before the deferred lookup, so getState can save the id even if the connection is
        // never found.
        savedConnectionId = (String) bag.get("sourceConnectionId");
        // The connection lookup is deferred with scheduleRun; until it runs, connection2 is null
        // and reinitialize has no connection to use.
        scheduleRun(() -> {connection2 = restoreConnection(bag, "sourceConnectionId");});

        layout(true, true);
    }
}
