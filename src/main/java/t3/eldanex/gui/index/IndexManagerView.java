/*
 * Builds an SWT editor for one collection's indexes. It holds a toolbar with a filter box, a
 * banner for a failed build, and a split pane with the index tree beside a read-only detail text.
 * reload fetches index stats off the UI thread, then on the UI thread replaces wrappers, rebuilds
 * the tree through fillTree and looks up a saved failed build in IndexConfigStore. Add, edit and
 * retry go through openDialog to IndexEditDialog, whose callbacks call build or applyHidden.
 * Builds, drops and visibility changes run through TaskExecutor, and their callbacks report on the
 * status line, call connection.invalidate for the collection, update the collection node and
 * reload. runningOperation, connection and selectedWrapper together decide which toolbar buttons
 * updateButtons enables.
 */
package t3.eldanex.gui.index;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import app.utils.connman.ServerVersion;
import t3.eldanex.gui.index.editor.IndexDialogModel;
import t3.eldanex.gui.index.model.IndexCreateRequest;
import t3.eldanex.gui.index.model.IndexEditorModel;
import t3.eldanex.gui.index.model.IndexOperation;
import t3.eldanex.gui.index.model.IndexWrapper;
import t3.eldanex.gui.indexpanel.IndexPanel;
import t3.utils.DocumentConverter;
import t3.utils.TextUtils2;
import t3.utils.ao.tabs.ConnectionBoundEditor;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.document.Document2;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.opentree.CollectionNode;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import t3.utils.tasks.exec.TaskExecutor;
import t3.utils.tasks.ui.BackgroundTask;
import t3.utils.tasks.ui.TaskCallback;

/**
 * The index manager tab of one collection: its indexes with size, usage and status, and adding,
 * editing, dropping, hiding and unhiding them. A build that failed is kept on disk and offered
 * again (retry) or discarded.
 */
public class IndexManagerView extends ConnectionBoundEditor implements IndexPanel {

    /**
     * Null until a connection is bound; reload, updateButtons and openDialog all check it, and
     * setConnection keeps it in step with the superclass.
     */
    Connection3 connection;
    final String databaseName;
    final String collectionName;
    final AppWindow appWindow = AppWindow.getInstance();
    /**
     * Reads index stats and drops indexes on the server, and applies finished index changes to the
     * collection node found in the main window.
     */
    final IndexManager treeUpdater = new IndexManager();
    Tree indexTree;
    /**
     * Wrapper of the selected tree row, or null. fillTree clears it and sets it again only when
     * the requested name is among the rows shown.
     */
    IndexWrapper selectedWrapper;
    Composite contentPanel;
    IndexStatusLine statusReporter;

    /**
     * Every index last read from the server; fillTree shows only those passing the filter, so
     * typing in the filter never contacts the server.
     */
    private final List<IndexWrapper> wrappers = new ArrayList<>();
    /**
     * Only time-series index changes trigger a refresh, and only while this view is alive; the
     * constructor removes the listener on dispose.
     */
    private final Consumer<IndexEventType> indexListener = event -> {
        if (event == IndexEventType.TIMESERIES_INDEX_MODIFIED) {
            WidgetUtils.runIfAlive(this, this::refresh);
        }
    };
    /**
     * Last reload started; it begins already completed, so close and rebuild can chain on it
     * before any load, and otherwise run once the current list has arrived.
     */
    private CompletableFuture<?> loading = CompletableFuture.completedFuture(null);
    private Text filterText;
    private Text details;
    private Composite failedPanel;
    private Label failedLabel;
    /**
     * Settings of a failed build, looked up from IndexConfigStore on each reload; null keeps the
     * banner hidden.
     */
    private IndexWrapper failedIndex;
    private ToolItem addItem;
    private ToolItem editItem;
    private ToolItem dropItem;
    private ToolItem hideItem;
    /**
     * Status text of the operation in progress, or null when idle; while non-null, updateButtons
     * disables Add, Drop and Hide.
     */
    private String runningOperation;

    /**
     * Order matters: the filter is set before reload so the first fillTree already applies it, and
     * reload(filter) selects the index whose name equals the filter, if any.
     */
    public static IndexManagerView create(Composite parent, Connection3 connection, String database, String collection, String filter) {
        IndexManagerView view = new IndexManagerView(parent, connection, database, collection);
        view.setFilter(filter);
        view.initialize();
        view.reload(filter);
        return view;
    }

    /**
     * Restores a view from saved tab state with no connection yet, so the first reload happens
     * only through the callback given to runWithConnection, with nothing selected.
     */
    IndexManagerView(IndexManagerTab state, ParamMap params) {
        this((Composite) params.get("parent"), null, (String) state.get("database"), (String) state.get("collection"));
        setFilter((String) state.get("filter"));
        runWithConnection(state, conn -> reload(null));
    }

    /**
     * Widgets are created top to bottom in a single-column layout: toolbar row, failed-build
     * banner, then the split of tree and details. The toolbar comes first because updateButtons at
     * the end needs its items.
     */
    IndexManagerView(Composite parent, Connection3 connection, String database, String collection) {
        super(parent, SWT.NONE, connection);
        this.connection = connection;
        this.databaseName = database;
        this.collectionName = collection;
        setLayout(LayoutBuilder.fillDefaults().spacing(0, 0).build());
        createToolbar();

        // Four columns: warning icon, wrapping message, Retry and Discard.
        failedPanel = new Composite(this, SWT.NONE);
        failedPanel.setLayout(LayoutBuilder.create().columns(4).margins(8, 4).build());
        failedPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        new Label(failedPanel, SWT.NONE).setImage(IconLoader.load(IconName.Warning));
        failedLabel = new Label(failedPanel, SWT.WRAP);
        failedLabel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        Button retry = new Button(failedPanel, SWT.PUSH);
        retry.setText("Retry");
        retry.addListener(SWT.Selection, e -> retryFailedIndex());
        Button discard = new Button(failedPanel, SWT.PUSH);
        discard.setText("Discard");
        discard.addSelectionListener(new ThirdActionListener(this));
        // Starts hidden and excluded from layout until a reload finds a failed build.
        showFailedPanel(false);

        SplitPane split = new SplitPane(this, SWT.HORIZONTAL);
        split.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        indexTree = new Tree(split, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        indexTree.setHeaderVisible(true);
        // Column order must match the text arrays set in fillTree; column 4 is Status, the one
        // fillTree colours.
        for (String title : new String[] {"Name", "Keys", "Size", "Usage", "Status"}) {
            TreeColumn column = new TreeColumn(indexTree, SWT.NONE);
            column.setText(title);
            // Name and Keys start at 180 and the rest at 110, each passed through
            // WidgetUtils.scale.
            column.setWidth(WidgetUtils.scale("Name".equals(title) || "Keys".equals(title) ? 180 : 110));
        }
        indexTree.addSelectionListener(new IndexTreeSelectionListener(this));
        // SWT's default selection (double-click or Enter on a row) opens the edit dialog.
        indexTree.addListener(SWT.DefaultSelection, e -> editIndex());

        contentPanel = new Composite(split, SWT.NONE);
        contentPanel.setLayout(LayoutBuilder.fillDefaults().build());
        details = new Text(contentPanel, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        details.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        // Weights are proportional: the tree gets 65 parts of the width, the details 35.
        split.setWeights(new int[] {65, 35});

        statusReporter = new IndexStatusLine(this);
        // The notifier is a shared singleton, so the listener must be removed on dispose or it
        // would keep calling refresh on a closed view.
        IndexChangeNotifier.getInstance().addIndexEventListener(indexListener);
        addDisposeListener(e -> IndexChangeNotifier.getInstance().removeIndexEventListener(indexListener));
        // With no connection and no selection yet, every toolbar editing button starts disabled.
        updateButtons();
    }

    /**
     * Three columns: the toolbar, a "Filter:" label and the filter box.
     */
    private void createToolbar() {
        Composite bar = new Composite(this, SWT.NONE);
        bar.setLayout(LayoutBuilder.create().columns(3).margins(8, 5).build());
        bar.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        ToolBar toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(bar);
        toolBar.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        addItem = toolItem(toolBar, "Add index", IconName.Add);
        addItem.addSelectionListener(new FirstActionListener(this));
        editItem = toolItem(toolBar, "Edit index", IconName.Edit);
        editItem.addSelectionListener(new SecondActionListener(this));
        dropItem = toolItem(toolBar, "Drop index", IconName.Delete);
        dropItem.addSelectionListener(new FifthActionListener(this));
        hideItem = toolItem(toolBar, "Hide index", IconName.Remove);
        hideItem.addListener(SWT.Selection, e -> toggleHidden());
        WidgetUtils.addSeparator(toolBar);
        toolItem(toolBar, "Refresh", IconName.Refresh).addSelectionListener(new FourthActionListener(this));
        new Label(bar, SWT.NONE).setText("Filter:");
        filterText = new Text(bar, SWT.BORDER | SWT.SEARCH);
        filterText.setLayoutData(LayoutDataBuilder.create().hint(WidgetUtils.scale(180), SWT.DEFAULT).build());
        // Each edit rebuilds the tree from the cached wrappers, keeping the selection only if that
        // index still passes the new filter.
        filterText.addModifyListener(e -> fillTree(selectedWrapper == null ? null : selectedWrapper.getName()));
    }

    private static ToolItem toolItem(ToolBar toolBar, String text, IconName icon) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setText(text);
        item.setImage(IconLoader.load(icon));
        return item;
    }

    @Override
    public void setConnection(Connection3 connection) {
        // Kept alongside the superclass's copy because this class reads the field directly.
        this.connection = connection;
        super.setConnection(connection);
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
    public PropertyBag getState() {
        // Saves exactly what the restoring constructor reads back: database, collection and
        // filter, plus connection info when a connection is bound.
        IndexManagerTab state = new IndexManagerTab();
        if (connection != null) {
            writeConnectionInfo(state);
        }
        state.put("database", databaseName);
        state.put("collection", collectionName);
        state.put("filter", filterText.getText());
        return state;
    }

    public IndexStatusLine getStatusLine() {
        return statusReporter;
    }

    public IndexStatusLine getStatusPanel() {
        return statusReporter;
    }

    /** While an operation runs the editing buttons are off; null ends it. */
    public void setRunningOperation(String operation) {
        // For example, "Dropping index 'x'" shows in progress and disables editing; null only
        // re-enables buttons and leaves the last status text in place.
        runningOperation = operation;
        if (operation != null) {
            statusReporter.setStatus(operation, IndexStatus.IN_PROGRESS);
        }
        updateButtons();
    }

    public void setFilter(String filter) {
        filterText.setText(filter == null ? "" : filter);
    }

    /** Reads the indexes again and selects the named one, or none for null. */
    public void setIndex(String name) {
        reload(name);
    }

    @Override
    public void refresh() {
        reload(selectedWrapper == null ? null : selectedWrapper.getName());
    }

    /** Reads the indexes from the server again, then selects the named index when it exists. */
    public void reload(String select) {
        // Without a connection nothing is loaded and the current rows stay as they are.
        if (connection == null) {
            return;
        }
        // listIndexStats runs on the common fork-join pool; the result is handed to the UI thread
        // with syncExec because SWT widgets may only be touched there.
        loading = CompletableFuture.supplyAsync(() -> treeUpdater.listIndexStats(connection, databaseName, collectionName))
                .thenAccept(list -> WidgetUtils.syncExec(() -> {
                    // The view may have been closed while the server call ran.
                    if (isDisposed()) {
                        return;
                    }
                    wrappers.clear();
                    wrappers.addAll(list);
                    fillTree(select);
                    // Looked up on every reload, so the banner follows whatever the store holds
                    // for this connection, database and collection.
                    failedIndex = IndexConfigStore.getInstance().loadFailedConfig(connection, databaseName, collectionName);
                    if (failedIndex != null) {
                        failedLabel.setText("Building the index '" + failedIndex.getName() + "' failed. Retry with the same settings, or discard them.");
                    }
                    showFailedPanel(failedIndex != null);
                }));
    }

    private void fillTree(String select) {
        // The match is a case-insensitive substring test on the name; for example, " Email "
        // becomes "email" and keeps both "email_1" and "user_email_1".
        String filter = filterText.getText().trim().toLowerCase();
        indexTree.removeAll();
        selectedWrapper = null;
        for (IndexWrapper wrapper : wrappers) {
            if (!filter.isEmpty() && !wrapper.getName().toLowerCase().contains(filter)) {
                continue;
            }
            TreeItem item = new TreeItem(indexTree, SWT.NONE);
            item.setData(wrapper);
            item.setText(new String[] {wrapper.getName(), wrapper.getKeysInfo(), TextUtils2.formatBytes(wrapper.getSize()),
                    wrapper.getUsage(), wrapper.getStatus()});
            // The Status cell turns dark grey for hidden and dark yellow for warning indexes;
            // other levels keep the default colour.
            if ("Warning".equals(wrapper.getStatusLevel()) || "Hidden".equals(wrapper.getStatusLevel())) {
                item.setForeground(4, getDisplay().getSystemColor("Hidden".equals(wrapper.getStatusLevel()) ? SWT.COLOR_DARK_GRAY : SWT.COLOR_DARK_YELLOW));
            }
            // Each index row gets two child rows, Keys and Properties.
            new TreeItem(item, SWT.NONE).setText(new String[] {"Keys", wrapper.getKeysInfo()});
            new TreeItem(item, SWT.NONE).setText(new String[] {"Properties", wrapper.getPropertiesInfo()});
            // The selection is rebuilt by exact name, so a selected index that the filter now
            // hides leaves selectedWrapper null.
            if (wrapper.getName().equals(select)) {
                indexTree.setSelection(item);
                selectedWrapper = wrapper;
            }
        }
        // Always called, so details and buttons match the new selection, including when nothing is
        // selected.
        refreshDetails();
    }

    void refreshDetails() {
        IndexWrapper w = selectedWrapper;
        // Summary lines come first, then the full index definition as indented JSON.
        details.setText(w == null ? "" : "Name: " + w.getName() + "\nKeys: " + w.getKeysInfo() + "\nProperties: " + w.getPropertiesInfo()
                + "\nSize: " + TextUtils2.formatBytes(w.getSize()) + "\nUsage: " + w.getUsage() + "\nStatus: " + w.getStatus()
                + "\n\n" + w.getIndex().toDocument().toJson(JsonWriterSettings.builder().indent(true).build()));
        // The label switches to "Unhide index" for a hidden index; the toolbar row is laid out
        // again so the longer label fits.
        hideItem.setText(w != null && w.getIndex().isHidden() ? "Unhide index" : "Hide index");
        hideItem.getParent().getParent().layout(true, true);
        updateButtons();
        contentPanel.layout(true, true);
    }

    private void updateButtons() {
        // idle needs no running operation, a connection and a writable editor; selected also needs
        // a selected index other than _id_, which Drop and Hide never act on.
        boolean idle = runningOperation == null && connection != null && !isReadOnly();
        boolean selected = idle && selectedWrapper != null && !"_id_".equals(selectedWrapper.getName());
        addItem.setEnabled(idle);
        // Edit depends only on a selection, even while busy or read-only; openDialog decides
        // separately whether the dialog is read-only.
        editItem.setEnabled(selectedWrapper != null);
        dropItem.setEnabled(selected);
        // Hiding also needs a server that supports 4.4; the && chain stops before
        // connection.supports when selected is false, which covers a null connection.
        hideItem.setEnabled(selected && connection.supports(ServerVersion.of(4, 4)));
    }

    /** Removes the index's row; the list is read again from the server afterwards. */
    void removeFromTree(String name) {
        // Only top-level rows are checked; the Keys and Properties child rows go with their
        // parent.
        for (TreeItem item : indexTree.getItems()) {
            if (((IndexWrapper) item.getData()).getName().equals(name)) {
                item.dispose();
            }
        }
        if (selectedWrapper != null && selectedWrapper.getName().equals(name)) {
            selectedWrapper = null;
            refreshDetails();
        }
        // If the removed index was selected, the selection was cleared above, so this reload
        // selects nothing; otherwise it keeps the current selection.
        refresh();
    }

    private void showFailedPanel(boolean show) {
        failedPanel.setVisible(show);
        ((GridData) failedPanel.getLayoutData()).exclude = !show;
        layout(true, true);
    }

    public void activate() {
        // Brings this view's tab to the front of its folder when it sits in one, then gives it
        // focus.
        DTabItem tab = getTabItem();
        if (tab != null) {
            tab.getParent().setSelection(tab);
        }
        setFocus();
    }

    /** Opens the edit dialog of the index the view is filtered to, once the list is loaded (tree double-click, Edit Index). */
    public void close() {
        // Waits for the pending reload, then uses the trimmed filter as the name to select, so an
        // index named exactly like the filter is selected and its edit dialog opened; with no
        // match editIndex does nothing.
        loading.thenRun(() -> WidgetUtils.runIfAlive(this, () -> {
            fillTree(filterText.getText().trim());
            editIndex();
        }));
    }

    void addIndex() {
        // A blank wrapper opened in create mode.
        openDialog(new IndexWrapper(), true, false);
    }

    void editIndex() {
        if (selectedWrapper != null) {
            openDialog(selectedWrapper, false, false);
        }
    }

    private void retryFailedIndex() {
        if (failedIndex != null) {
            // The saved failed settings reopen in create mode marked as changed, so the dialog
            // starts as a change to apply.
            openDialog(failedIndex, true, true);
        }
    }

    private void openDialog(IndexWrapper wrapper, boolean create, boolean changed) {
        // The _id_ index always opens read-only, as does any index when there is no connection or
        // the editor is read-only.
        boolean readOnly = connection == null || isReadOnly() || "_id_".equals(wrapper.getName());
        // The collection's first document is read synchronously on the UI thread and passed to
        // IndexDialogModel; with no connection or an empty collection an empty Document2 is passed
        // instead.
        Document sample = connection == null ? null : connection.getDatabase(databaseName).getCollection(collectionName).find().first();
        Document2 definition = sample == null ? new Document2() : DocumentConverter.fromBson(sample);
        IndexDialogModel model = new IndexDialogModel(create, readOnly, connection, definition, collectionName, true);
        // For an edit the model's context is the index's current name; create mode sets it to
        // null.
        model.setContext(create ? null : wrapper.getName());
        model.setChanged(changed);
        // The first callback builds the request, the second applies only a change of the hidden
        // flag.
        new IndexEditDialog(getShell(), wrapper, model, request -> build((IndexCreateRequest) request), w -> applyHidden((IndexWrapper) w)).open();
    }

    /** Builds the index of the request; an edit first drops the index of the old name. */
    private void build(IndexCreateRequest request) {
        IndexWrapper wrapper = request.getIndex();
        IndexEditorModel index = wrapper.getIndex();
        // A blank name is derived from the keys: each key joined to its value by "_", then the
        // pairs joined by "_"; for example, keys {a: 1, b: -1} give "a_1_b_-1".
        if (StringUtils.isBlank(index.getName())) {
            index.setName(index.getKeysDocument().entrySet().stream().map(e -> e.getKey() + "_" + e.getValue()).collect(Collectors.joining("_")));
        }
        // Name of the index being edited, or null for a new one.
        String oldName = (String) request.getContext();
        setRunningOperation(request.isEdit() ? "Index drop and recreation is in progress" : "Index creation is in progress");
        TaskExecutor.execute(new IndexBuildTask(this, request.isEdit(), oldName, index.getName(), index.getKeysDocument(), index.toIndexOptions()),
                getDisplay(), new TaskCallback() {
                    @Override
                    public void run() {
                        // The view may have closed while the build ran.
                        if (isDisposed()) {
                            return;
                        }
                        setRunningOperation(null);
                        if (hasFailed()) {
                            // The wrapper's settings are saved so the next reload shows the retry
                            // banner.
                            IndexConfigStore.getInstance().saveFailedConfig(wrapper, connection, databaseName, collectionName);
                            statusReporter.setStatus("Index build failed", IndexStatus.FAILED);
                            MessageDialogs.showError(getShell(), "Index build failed", errorMessage);
                        } else {
                            // A success removes any saved failed build for this collection,
                            // including the one this build retried.
                            IndexConfigStore.getInstance().deleteFailedConfig(connection, databaseName, collectionName);
                            statusReporter.setStatus("Index '" + index.getName() + "' built", IndexStatus.SUCCESS);
                            connection.invalidate(databaseName, collectionName);
                            // For an edit the node is updated under the old name; for a new index
                            // (oldName null) under the new name.
                            treeUpdater.applyIndexOperation(findNode(), index, request.isEdit() ? IndexOperation.DROP_AND_RECREATE : IndexOperation.ADD,
                                    oldName == null ? index.getName() : oldName);
                        }
                        // Reloads on both paths and selects the built index's name if it is
                        // listed.
                        reload(index.getName());
                    }
                });
    }

    private CollectionNode findNode() {
        return appWindow.getController().findNode(connection, databaseName, collectionName);
    }

    /**
     * Flips the model's hidden flag; applyHidden then compares it with getSettings to decide
     * whether the server is called.
     */
    private void toggleHidden() {
        if (selectedWrapper != null) {
            selectedWrapper.getIndex().setHidden(!selectedWrapper.getIndex().isHidden());
            applyHidden(selectedWrapper);
        }
    }

    /** Hides or unhides the index on the server when its hidden flag differs from the server's. */
    private void applyHidden(IndexWrapper wrapper) {
        boolean hidden = wrapper.getIndex().isHidden();
        // For example, a model flag of true with a settings flag of true returns at once and sends
        // nothing.
        if (hidden == wrapper.getSettings().isHidden()) {
            return;
        }
        statusReporter.setStatus((hidden ? "Hiding" : "Unhiding") + " index '" + wrapper.getName() + "'", IndexStatus.IN_PROGRESS);
        TaskExecutor.execute(new IndexVisibilityTask(this, wrapper, !hidden), getDisplay(), new IndexUpdateRunnable(this, wrapper) {
            @Override
            public void run() {
                // Status and invalidate happen before the base run, and nothing runs once the view
                // is disposed.
                if (!isDisposed()) {
                    statusReporter.setStatus(hasFailed() ? "Changing the index visibility failed" : "Index '" + wrapper.getName() + "' is now "
                            + (hidden ? "hidden" : "visible"), hasFailed() ? IndexStatus.FAILED : IndexStatus.SUCCESS);
                    connection.invalidate(databaseName, collectionName);
                    super.run();
                }
            }
        });
    }

    /** Drops the selected index after the user confirms. */
    void dropIndex() {
        // Captured so the confirmation, task and callback all act on this index even if the
        // selection changes meanwhile.
        IndexWrapper wrapper = selectedWrapper;
        if (wrapper == null || !MessageDialogs.confirm(getShell(), "Drop index", "Drop the index '" + wrapper.getName() + "' of "
                + databaseName + "." + collectionName + "?\n\nThis operation cannot be undone.")) {
            return;
        }
        setRunningOperation("Dropping index '" + wrapper.getName() + "'");
        TaskExecutor.execute(new BackgroundTask() {
            @Override
            public void execute() {
                treeUpdater.dropIndex2(connection, databaseName, collectionName, wrapper.getName());
            }
        }, getDisplay(), new TaskCallback() {
            @Override
            public void run() {
                if (isDisposed()) {
                    return;
                }
                // Cleared before the outcome is reported, so the buttons come back whether the
                // drop failed or succeeded.
                setRunningOperation(null);
                if (hasFailed()) {
                    statusReporter.setStatus("Dropping the index failed", IndexStatus.FAILED);
                    MessageDialogs.showError(getShell(), "Drop index", errorMessage);
                } else {
                    statusReporter.setStatus("Index '" + wrapper.getName() + "' dropped", IndexStatus.SUCCESS);
                    connection.invalidate(databaseName, collectionName);
                    // The collection node in the main window is updated to drop the index.
                    treeUpdater.dropIndexNode(findNode(), wrapper.getIndex());
                }
                // Nothing is reselected because the dropped index is gone.
                reload(null);
            }
        });
    }

    /** Drops and builds again the selected index, once the list is loaded. */
    public void rebuild() {
        loading.thenRun(() -> WidgetUtils.runIfAlive(this, () -> {
            // With nothing selected and exactly one top-level row shown, that row is taken, such
            // as when the view is filtered down to one index.
            if (selectedWrapper == null && indexTree.getItemCount() == 1) {
                selectedWrapper = (IndexWrapper) indexTree.getItem(0).getData();
            }
            // _id_ is never rebuilt; the request is an edit whose context is the current name, so
            // build drops and recreates the index under that same name.
            if (selectedWrapper != null && !"_id_".equals(selectedWrapper.getName()) && MessageDialogs.confirm(getShell(), "Rebuild index",
                    "Drop the index '" + selectedWrapper.getName() + "' and build it again?")) {
                build(new IndexCreateRequest(selectedWrapper, selectedWrapper.getName(), true));
            }
        }));
    }

    /** Discards the settings of the failed build. */
    void removeIndex() {
        // Clears the stored settings and hides the banner without reloading.
        IndexConfigStore.getInstance().deleteFailedConfig(connection, databaseName, collectionName);
        failedIndex = null;
        showFailedPanel(false);
    }

    void resetIndex() {
        // Same as refresh: re-reads from the server and reselects the current index by name.
        refresh();
    }
}
