package app.eldanex.gui;
import com.mongodb.connection.ClusterConnectionMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.eldanex.gui.listeners.TreeItemListener;
import t3.eldanex.gui.index.IndexChangeNotifier;
import t3.eldanex.gui.index.IndexEventType;
import t3.utils.AppInfo;
import t3.utils.Clipboard;
import t3.utils.DefaultValueMap;
import t3.utils.Feature;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.Connection3;
import t3.utils.connman.hosts.HostPort;
import t3.utils.connman.hosts.MemberHostPort;
import t3.utils.gui.dialogs.DialogIcon;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.state.CopyOperation;
import t3.utils.opentree.BaseTreeView;
import t3.utils.opentree.GridFsBucketNode;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.ConnectionTreeContentProvider;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.IndexTargetNode;
import t3.utils.opentree.NamedItem;
import t3.utils.opentree.TreeData;
import t3.utils.opentree.SourceCollectionNode;
import t3.utils.opentree.ViewNode;
import t3.utils.opentree.ViewSource;
import t3.utils.opentree.folders.BucketsFolder;
import t3.utils.opentree.folders.CollectionsFolder;
import t3.utils.opentree.folders.ViewsFolder;

public final class ConnectionTree extends BaseTreeView implements CopyOperation {

    final AppWindow appWindow;

    /**
     * Every copy operation replaces this model wholesale, so only the latest copy can be pasted.
     */
    private TreeSelectionModel clipboard = new TreeSelectionModel();

    /**
     * Insertion order fixes the notification order, and adding the same listener twice has no
     * effect.
     */
    private final Set<TreeItemListener> listeners = new LinkedHashSet<>();

    /**
     * Notifies the listeners that an item changed.
     */
    public void fireItemChanged(DataSourceNode dataSourceNode) {
        // The database test comes first and reports a null item name; sources that are neither
        // kind notify no one.
        if (dataSourceNode instanceof DatabaseNode) {
            DatabaseNode n = (DatabaseNode) dataSourceNode;
            listeners.forEach(l -> l.onItemChanged(n.getConnection(), n.getName(), null));
        } else if (dataSourceNode instanceof NamedItem) {
            NamedItem n = (NamedItem) dataSourceNode;
            listeners.forEach(l -> l.onItemChanged(n.getConnection(), n.getDatabaseName(), n.getName()));
        }
    }

    /**
     * Refreshes the connection of the given item.
     *
     * @param object the item
     */
    private void refreshItem(Object object) {
        refreshItems(new Object[]{object});
    }

    /**
     * Refreshes the connections of the given items.
     *
     * @param selection the items
     */
    private void refreshItems(Object[] selection) {
        // Placeholders and non-source items are dropped. Collecting into a set refreshes each
        // connection once, even when several of its items are selected.
        Arrays.stream(selection)
                .filter(DataSourceNode.class::isInstance)
                .map(DataSourceNode.class::cast)
                .filter(x -> ! (x instanceof TreeData))
                .map(DataSourceNode::getConnection)
                .collect(Collectors.toSet())
                .forEach(appWindow.getController()::refreshConnection);
    }

    /**
     * Refreshes the connections that are no longer in the given set.
     */
    private void removeMissingConnections(List connectionsAvantScan, Set connectionsApresScan) {
        // Every element must be a Connection3. Only connections that vanished in the scan are
        // refreshed, and the panels update even when none did.
        for (Connection3 cnx : (List<Connection3>) connectionsAvantScan) {
            if (!connectionsApresScan.contains(cnx)) {
                appWindow.getController().refreshConnection(cnx);
            }
        }
        updatePanels();
    }

    public void expandSelected() {
        Object firstSelected = getFirstSelected();
        // Covers a null selection too, since instanceof is false for null.
        if (! (firstSelected instanceof DataSourceNode)) {
            return;
        }
        appWindow.getController().expand(((DataSourceNode) firstSelected).getConnection(), firstSelected);
    }

    public void collapseSelected() {
        Object firstSelected = getFirstSelected();
        // With nothing selected, the controller receives a null connection and a null item.
        Connection3 cnx = (firstSelected != null ? ((DataSourceNode) firstSelected).getConnection() : null);
        appWindow.getController().collapse(cnx, firstSelected);
    }

    /**
     * The first selected item must be a DataSourceNode. Per-host submenus are built only in
     * MULTIPLE cluster mode with more than one MemberHostPort; otherwise single items act on the
     * server as a whole.
     */
    private void addServerInfoMenu(Menu parentMenu) {
        t3.utils.gui.AcceleratorMenuItem serverInfoItem = new t3.utils.gui.AcceleratorMenuItem(parentMenu, SWT.CASCADE);
        serverInfoItem.setText("Server In&fo");
        serverInfoItem.initialize();
        Menu submenu = new Menu(parentMenu);
        serverInfoItem.setMenu(submenu);

        DataSourceNode source = ((DataSourceNode) this.getFirstSelected());

        List connections = source.getConnection().getHosts();
        // Used only to count member hosts; the loop below lists every host from getHosts.
        List hostPorts = (List)connections.stream().filter(e -> e instanceof MemberHostPort).collect(Collectors.toList());
        if (source.getConnection().getClusterConnectionMode().equals(ClusterConnectionMode.MULTIPLE) && hostPorts.size() > 1) {
            // Stays null when charts are disabled; the loop re-checks the same flag before adding
            // items to it.
            Menu chartsMenu = null;
            if (AppInfo.hasFeature(Feature.SERVER_STATUS_CHARTS)) {
                t3.utils.gui.AcceleratorMenuItem charts = new t3.utils.gui.AcceleratorMenuItem(submenu, SWT.CASCADE);
                chartsMenu = new Menu(submenu);
                charts.setText("Server Status &Charts");
                charts.setMenu(chartsMenu);
            }
            t3.utils.gui.AcceleratorMenuItem status = new t3.utils.gui.AcceleratorMenuItem(submenu, SWT.CASCADE);
            Menu statusMenu = new Menu(submenu);
            status.setText("Server Stat&us");
            status.setMenu(statusMenu);
            t3.utils.gui.AcceleratorMenuItem buildInfo = new t3.utils.gui.AcceleratorMenuItem(submenu, SWT.CASCADE);
            Menu buildInfoMenu = new Menu(submenu);
            buildInfo.setText("Server &Build Info");
            buildInfo.setMenu(buildInfoMenu);
            for (HostPort connection : ((List<HostPort>)connections)) {
                if (AppInfo.hasFeature(Feature.SERVER_STATUS_CHARTS)) {
                    MenuItem ci = new MenuItem(chartsMenu, SWT.PUSH);
                    ci.setText((connection.getDisplayName()));
                    ci.addSelectionListener(new HostChartsListener(this, connection));
                }
                MenuItem si = new MenuItem(statusMenu, SWT.PUSH);
                si.setText((connection.getDisplayName()));
                si.addSelectionListener(new HostStatusListener(this, connection));
                MenuItem bi = new MenuItem(buildInfoMenu, SWT.PUSH);
                bi.setText(connection.getDisplayName());
                bi.addSelectionListener(new HostBuildInfoListener(this, connection));
            }
        } else {
            if (AppInfo.hasFeature(Feature.SERVER_STATUS_CHARTS)) {
                MenuItem charts = new MenuItem(submenu, SWT.PUSH);
                charts.setText("Server Status &Charts");
                charts.addSelectionListener(new ServerChartsListener(this));
            }

            MenuItem status = new MenuItem(submenu, SWT.PUSH);
            status.setText("Server Stat&us");
            status.addSelectionListener(new ServerStatusListener(this));

            MenuItem buildInfo = new MenuItem(submenu, SWT.PUSH);
            buildInfo.setText("Server &Build Info");
            buildInfo.addSelectionListener(new ServerBuildInfoListener(this));
        }
    }

    /**
     * Returns an empty list when nothing is selected, the selection spans connections, or any item
     * is not a plain CollectionNode. Nulls and hidden collections are skipped, so the result can
     * also be empty when every item is hidden.
     */
    List<CollectionNode> getCollectionItems() {
        List<CollectionNode> result = new ArrayList();
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return Collections.emptyList();
        }
        if (!allSameConnection(selection)) {
            return Collections.emptyList();
        }
        for (Object obj : selection) {
            if (obj == null) continue;
            // The exact class test rejects subclasses of CollectionNode, so selecting one of them
            // empties the whole result, unlike the instanceof tests in the sibling getters.
            if (obj.getClass().equals(CollectionNode.class)) {
                CollectionNode collection = (CollectionNode) obj;
                if (collection.isPlaceholder()) continue;
                result.add(collection);
                continue;
            }
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * All-or-nothing: one item that is not a ViewSource empties the result; hidden views are
     * skipped.
     */
    List<ViewSource> getViewItems() {
        List<ViewSource> result = new ArrayList();
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return Collections.emptyList();
        }
        if (!allSameConnection(selection)) {
            return Collections.emptyList();
        }
        for (Object obj : selection) {
            if (obj instanceof ViewSource) {
                ViewSource vw = (ViewSource) obj;
                if (vw.isPlaceholder()) continue;
                result.add(vw);
                continue;
            }
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * All-or-nothing: one item that is not a GridFsBucketNode empties the result; hidden buckets are
     * skipped.
     */
    List<GridFsBucketNode> getBucketItems() {
        List<GridFsBucketNode> result = new ArrayList();
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return Collections.emptyList();
        }
        if (!allSameConnection(selection)) {
            return Collections.emptyList();
        }
        for (Object obj : selection) {
            if (obj instanceof GridFsBucketNode) {
                GridFsBucketNode bucket = (GridFsBucketNode) obj;
                if (bucket.isPlaceholder()) continue;
                result.add(bucket);
                continue;
            }
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * All-or-nothing: one item that is not an IndexNode empties the result; hidden indexes are
     * skipped.
     */
    List<IndexNode> getIndexItems() {
        List<IndexNode> result = new ArrayList();
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return Collections.emptyList();
        }
        if (!allSameConnection(selection)) {
            return Collections.emptyList();
        }
        for (Object obj : selection) {
            if (obj instanceof IndexNode) {
                IndexNode index = (IndexNode) obj;
                if (index.isHidden()) continue;
                result.add(index);
                continue;
            }
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * Unlike the other getters, databases are not filtered for hidden state.
     */
    List<DatabaseNode> getDatabaseItems() {
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return Collections.emptyList();
        }
        if (!allSameConnection(selection)) {
            return Collections.emptyList();
        }
        List<DatabaseNode> result = new ArrayList();
        for (Object obj : selection) {
            if (obj instanceof DatabaseNode) {
                result.add((DatabaseNode) obj);
                continue;
            }
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * Relies on get supplying a fresh list for a connection not seen before; groups come out in
     * the map's iteration order.
     */
    List<Pair<Connection3, List<DataSourceNode>>> groupByConnection(Collection<DataSourceNode> nodes) {
        final Map<Connection3, List<DataSourceNode>> groupedByCnx = new DefaultValueMap<>(k -> new ArrayList<>());
        nodes.forEach(n -> groupedByCnx.get(n.getConnection()).add(n));

        return groupedByCnx.entrySet().stream()
                .map(e -> new Pair<Connection3, List<DataSourceNode>>(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Only valid for collections from a single DB
     */
    public void copyCollections() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return;
        }
        // The clipboard is replaced before the selection is checked, so a rejected selection still
        // discards the previous copy and leaves an empty model.
        clipboard = new TreeSelectionModel();
        DatabaseNode oneDB = null;

        for (Object obj : selection) {
            if (!(obj instanceof CollectionNode)) {
                clipboard.collections.clear();
                return;
            }
            CollectionNode cu = (CollectionNode) obj;
            clipboard.collections.add(cu);
            if (oneDB == null) {
                oneDB = cu.getDatabase();
            } else if (oneDB != cu.getDatabase()) {
                clipboard.collections.clear();
                return;
            }
        }

        MessageDialogs.openNotice(appWindow.getShell(), "Copy Collections", "How to copy collections between databases:\n\n" +
                "Right-click your target database, then choose \"Paste Collections\".",
                2, "copy_collections",
                new String[] { IDialogConstants.OK_LABEL}, 0, -1);
    }


    /**
     * All-or-nothing on kind: any non-index item empties the buffer. INDEX_COPIED is published
     * once per index, while the copy is logged and the notice shown once per call.
     */
    public void copyIndexes() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return;
        }
        clipboard = new TreeSelectionModel();

        for (Object obj : selection) {
            if (!(obj instanceof IndexNode)) {
                clipboard.indexes.clear();
                return;
            }

            final IndexNode index = (IndexNode) obj;
            // Captures the index by connection, database, collection and name, so the buffer holds
            // names rather than the tree nodes.
            final SourceCollectionNode indexItem = new SourceCollectionNode(index.getConnection(), index.getDatabaseName(), index.getCollectionName(), index.getIndexName());
            addIndexToBuffer(clipboard, indexItem);
            IndexChangeNotifier.getInstance().publish(IndexEventType.INDEX_COPIED);
        }
        ActivityLogger.INSTANCE.logIndexCopy();
        showIndexCopyNotice();
    }

    /**
     * Index names are compared across everything buffered, whatever their collection. A repeated
     * name empties the whole buffer instead of skipping only the repeat.
     */
    private void addIndexToBuffer(TreeSelectionModel tsModel, SourceCollectionNode indexItem) {
        final Optional<SourceCollectionNode> first = tsModel.getIndexes().stream().filter(idx -> idx.getIndexName().equals(indexItem.getIndexName())).findFirst();
        if (!first.isPresent()) {
            tsModel.getIndexes().add(indexItem);
        } else {
            MessageDialogs.showInfo(appWindow.getShell(), "Operation not allowed", String.format("You are trying to copy indexes with same name [%s]", indexItem.getIndexName()));
            tsModel.getIndexes().clear();
        }
    }

    private void showIndexCopyNotice() {
        MessageDialogs.openNotice(appWindow.getShell(), "Copy indexes",
                          "How to copy indexes between databases:\n\nRight-click your target collection, then choose \"Paste Index\".",
                          DialogIcon.INFORMATION.imageID, "OpenConnectionsTree::notificationAfterCopyingIndexes",
                          new String[] { "OK", "Cancel" },
                          0, 1);
    }

    /**
     * Copy one Index from the given DB.
     *
     * @param cnx        cannot be null, the connection from which we copy indexes
     * @param dbName     the database that contains the collection.
     * @param collection cannot be blank
     * @param indexName  cannot be blank
     */
    public void copyIndex(Connection3 cnx, String dbName, String collection, String indexName) {
        // The feature and argument checks run before the clipboard is replaced, so a rejected call
        // keeps whatever was copied before.
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        if (null == cnx || ! cnx.isConnected() || StringUtils.isBlank(dbName) || StringUtils.isBlank(collection) || StringUtils.isBlank(indexName)) {
            return;
        }
        clipboard = new TreeSelectionModel();
        final SourceCollectionNode indexItem = new SourceCollectionNode(cnx, dbName, collection, indexName);
        addIndexToBuffer(clipboard, indexItem);
        ActivityLogger.INSTANCE.logIndexCopy();
        showIndexCopyNotice();
    }

    /**
     * Does nothing when no indexes are buffered or an argument is missing. An empty target list is
     * still passed on, and the buffer stays filled, so the same indexes can be pasted again.
     */
    public void pasteIndexes(Connection3 cnx, String dbName, String collection, List<String> selectedTargets) {
        if (CollectionUtils.isNotEmpty(clipboard.getIndexes())) {
            if (null != cnx && StringUtils.isNotBlank(dbName) && StringUtils.isNotBlank(collection) && null != selectedTargets) {
                ActivityLogger.INSTANCE.logIndexPaste();
                appWindow.copyIndexes(clipboard.indexes, new IndexTargetNode(cnx, dbName, collection, selectedTargets));
            }
        }
    }


    /**
     * Only copyable ViewNodes from one database are accepted. Any other item ends the copy with an
     * empty system-collection list.
     */
    public void copySystemCollections() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return;
        }
        clipboard = new TreeSelectionModel();
        DatabaseNode oneDB = null;

        for (Object obj : selection) {
            if (!(obj instanceof ViewNode)) {
                clipboard.systemCollections.clear();
                return;
            }
            ViewNode cu = (ViewNode) obj;
            if (!cu.isCopyable()) {
                clipboard.systemCollections.clear();
                return;
            }
            clipboard.systemCollections.add(cu);
            if (oneDB == null) {
                oneDB = cu.getDatabase();
            } else if (oneDB != cu.getDatabase()) {
                clipboard.systemCollections.clear();
                return;
            }
        }

        MessageDialogs.openNotice(appWindow.getShell(), "Copy System Collections", "How to copy collections between databases:\n\n" +
                        "Right-click your target database, then choose \"Paste System Collections\".",
                2, "copy_collections",
                new String[] { IDialogConstants.OK_LABEL}, 0, -1);
    }

    /**
     * Only valid for views from a single DB
     */
    public void copyViews() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return;
        }
        clipboard = new TreeSelectionModel();
        DatabaseNode oneDB = null;

        for (Object obj : selection) {
            if (!(obj instanceof ViewSource)) {
                clipboard.views.clear();
                return;
            }
            ViewSource cu = (ViewSource) obj;
            clipboard.views.add(cu);
            if (oneDB == null) {
                oneDB = cu.getDatabase();
            } else if (oneDB != cu.getDatabase()) {
                clipboard.views.clear();
                return;
            }
        }

        MessageDialogs.openNotice(appWindow.getShell(), "Copy Views", "How to copy views between databases:\n\n" +
                        "Right-click your target database, then choose \"Paste Views\".",
                2, "copy_collections",
                new String[] { IDialogConstants.OK_LABEL}, 0, -1);
    }

    /**
     * Only valid for buckets from a single DB
     */
    public void copyBuckets() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return;
        }
        clipboard = new TreeSelectionModel();
        DatabaseNode oneDB = null;
        for (Object obj : selection) {
            if (!(obj instanceof GridFsBucketNode)) {
                clipboard.buckets.clear();
                return;
            }
            GridFsBucketNode bu = (GridFsBucketNode) obj;
            clipboard.buckets.add(bu);
            if (oneDB == null) {
                oneDB = bu.getDatabase();
            } else if (oneDB != bu.getDatabase()) {
                clipboard.buckets.clear();
                return;
            }
        }

        MessageDialogs.openNotice(appWindow.getShell(), "Copy Buckets", "How to copy buckets between databases:\n\n" +
                "Right-click your target database, then choose \"Paste Buckets\".",
                2, "copy_collections",
                new String[] { IDialogConstants.OK_LABEL}, 0, -1);
    }

    public void openSelectedView2() {
        Object single = getFirstSelected();
        if (single instanceof ViewSource) {
            appWindow.openCreateViewFor((ViewSource) single);
        }
    }

    /**
     * NamedItem is tested before the database and root cases; anything else opens nothing.
     */
    public void openSelectedObject() {
        Object single = getFirstSelected();
        if (single instanceof NamedItem) {
            NamedItem ci = (NamedItem) single;
            appWindow.openCreateView(ci.getConnection(), ci.getDatabaseName(), ci.getName());
        } else if (single instanceof DatabaseNode || single instanceof ViewsFolder) {
            appWindow.addView();
        }
    }

    /**
     * Copies nothing unless the context menu allows it and every item is a DataSourceNode. Names
     * are joined by the platform line separator with none at the end, e.g. "a" and "b" give "a",
     * separator, "b".
     */
    public void copyNames() {
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return;
        }
        if (!getContextMenuState().optionP) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selection.length; i++) {
            Object selectedItem = selection[i];
            if (! (selectedItem instanceof DataSourceNode)) {
                return;
            } else {
                if (i > 0) sb.append(System.lineSeparator());
                sb.append(((DataSourceNode)selectedItem).getName());
            }
        }
        Clipboard.copyText(sb.toString());
    }

    /**
     * Requires exactly one selected item, which is cast to ConnectionNode.
     */
    final void exportUri() {
        Object[] selection = getSelectedData();
        if (selection != null && selection.length == 1) {
            app.utils.connman.UriDialog con = new app.utils.connman.UriDialog(appWindow.getShell(), true);
            ConnectionNode cn = (ConnectionNode) selection[0];
            con.setUri(cn.getConnection().getUri());
            con.setSettings(appWindow.getSettings().getExportSettings());
            con.setTitle("Export URI");
            con.open();
        }
    }

    public void copyAlias() {
        if (!AppInfo.checkFeature(this.appWindow.getShell(), Feature.ITEM_ALIAS)) {
            return;
        }
        Object[] selection = getSelectedData();
        // Exactly one item is required; any other count copies nothing.
        if (selection == null || selection.length != 1) {
            return;
        }
        Object selectedItem = selection[0];
        if (selectedItem instanceof DataSourceNode) {
            t3.utils.Clipboard.copyText((((DataSourceNode) selectedItem).getAlias()));
        }
    }

    public void copyAnnotations() {
        if (!AppInfo.checkFeature(this.appWindow.getShell(), Feature.ITEM_ANNOTATIONS)) {
            return;
        }
        Object[] selection = getSelectedData();
        // Exactly one item is required; any other count copies nothing.
        if (selection == null || selection.length != 1) {
            return;
        }
        Object selectedItem = selection[0];
        if (selectedItem instanceof DataSourceNode) {
            t3.utils.Clipboard.copyText((((DataSourceNode) selectedItem).getNote()));
        }
    }

    /**
     * Branches are tested in this order, so a node matching several of these types is handled by
     * the first matching branch. Each copy method repeats the feature check on its own.
     */
    public void copySelectedItems() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object firstElement = getFirstSelected();
        if (firstElement instanceof DatabaseNode) {
            if (getDatabaseMenuState().optionK) {
                copyDatabaseCollections();
            }
        } else if (firstElement instanceof CollectionsFolder) {
            if (buildDatabaseState().optionK) {
                copyCollectionGroup();
            }
        } else if (firstElement instanceof BucketsFolder) {
            if (buildBucketState().optionK) {
                copyBucketGroup();
            }
        } else if (firstElement instanceof ViewsFolder) {
            if (buildCollectionState().optionK) {
                copyViews2();
            }
        } else if (firstElement instanceof ViewNode) {
            if (getFunctionMenuState().optionK) {
                copySystemCollections();
            }
        } else if (firstElement instanceof CollectionNode) {
            if (getCollectionMenuState().optionK) {
                copyCollections();
            }
        } else if (firstElement instanceof ViewSource) {
            if (getViewMenuState().optionK) {
                copyViews();
            }
        } else if (firstElement instanceof GridFsBucketNode) {
            if (getBucketMenuState().optionK) {
                copyBuckets();
            }
        } else if (firstElement instanceof IndexNode) {
            if (buildDocumentState().optionK) {
                copyIndexes();
            }
        }
    }

    public void copyDatabases() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        final List<DataSourceNode> selection = getSelectedItems();
        clipboard = new TreeSelectionModel();

        // Unlike the other copy methods, items that are not databases are skipped rather than
        // aborting the copy. The notice below appears even when no database was selected.
        selection.stream()
                .filter(node -> node instanceof DatabaseNode)
                .map(node -> (DatabaseNode) node)
                .forEach(db -> {
                    if (db.isEmpty()) {
                        // loads the children of a database that has not been expanded yet
                        ConnectionTreeContentProvider ctcp = (ConnectionTreeContentProvider) getTreeViewer().getContentProvider();
                        ctcp.getChildren(db);
                    }
                    clipboard.nodes.add(db);
                    // Set only once at least one database has been added; with no databases the
                    // new model keeps its default.
                    clipboard.loaded = true;
                });

        MessageDialogs.openNotice(appWindow.getShell(), "Copy Databases", "How to copy databases between servers:\n\n" +
                        "Right-click your target server, then choose \"Paste Database\".",
                2, "CopyDataBasesBetweenServers",
                new String[] { IDialogConstants.OK_LABEL}, 0, -1);
    }

    /**
     * Acts only on a single selected database. A restricted database returns without touching the
     * clipboard, so the notice is shown only after a real copy.
     */
    public void copyDatabaseCollections() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object obj = getSingleSelected();
        if (obj instanceof DatabaseNode) {
            final DatabaseNode db = (DatabaseNode) obj;

            if (db.isInaccessible()) {
                return;
            } else {
                clipboard = new TreeSelectionModel();
                clipboard.nodes.add(db);
            }

            MessageDialogs.openNotice(appWindow.getShell(), "Copy Collections", "How to copy collections between databases:\n\n" +
                            "Right-click your target database, then choose \"Paste Collections\".",
                    2, "copy_collections",
                    new String[] { IDialogConstants.OK_LABEL}, 0, -1);
        }
    }

    /**
     * An unloaded or empty group returns early, keeping the previous clipboard contents.
     */
    public void copyCollectionGroup() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object obj = getSingleSelected();
        if (obj instanceof CollectionsFolder) {
            CollectionsFolder cGroup = (CollectionsFolder) obj;

            if (!cGroup.isLoaded()) {
                return;
            }

            if (cGroup.getChildCount() == 0) {
                return;
            }

            clipboard = new TreeSelectionModel();
            clipboard.collections = cGroup.getItems();

            MessageDialogs.openNotice(appWindow.getShell(), "Copy Collections", "How to copy collections between databases:\n\n" +
                            "Right-click your target database, then choose \"Paste Collections\".",
                    2, "copy_collections",
                    new String[] { IDialogConstants.OK_LABEL}, 0, -1);
        }
    }

    /**
     * An unloaded or empty group returns early, keeping the previous clipboard contents.
     */
    public void copyBucketGroup() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object obj = getSingleSelected();
        if (obj instanceof BucketsFolder) {
            BucketsFolder bGroup = (BucketsFolder)  obj;

            if (!bGroup.isLoaded()) {
                return;
            }

            if (bGroup.getChildCount() == 0) {
                return;
            }

            clipboard = new TreeSelectionModel();
            clipboard.buckets = bGroup.getItems();

            MessageDialogs.openNotice(appWindow.getShell(), "Copy Buckets", "How to copy buckets between databases:\n\n" +
                            "Right-click your target database, then choose \"Paste Buckets\".",
                    2, "copy_collections",
                    new String[] { IDialogConstants.OK_LABEL}, 0, -1);
        }
    }

}
