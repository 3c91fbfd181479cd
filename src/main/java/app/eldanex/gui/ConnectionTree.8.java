package app.eldanex.gui;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import t3.eldanex.gui.functions.DialogHelper;
import t3.eldanex.gui.functions.ItemPanel;
import t3.eldanex.gui.users.UserDialog;
import t3.eldanex.gui.users.roles.EditMode;
import t3.eldanex.gui.users.roles.UserEditDialog;
import t3.utils.Feature;
import t3.utils.PropertyMap;
import t3.utils.TextUtils2;
import t3.utils.AppInfo;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.Connection3;
import t3.utils.docking.WidgetUtils;
import t3.utils.document.Document2;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.NoteDialog;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.ConnectionProxyNode;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.FunctionItem;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.NamedItem;
import t3.utils.opentree.TreeData;
import t3.utils.opentree.folders.UsersNode;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * Tree view of the open connections. It can copy items to its own clipboard and saves its state
 * under the id "OpenConnectionsTree".
 */
public final class ConnectionTree
        extends t3.utils.opentree.BaseTreeView
        implements CopyOperation {

    final MainWindow appWindow;

    /**
     * Acts only when the copy feature is enabled and exactly one loaded ConnectionRoot with at
     * least one child is selected. Any other selection does nothing.
     */
    public void copyViews2() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS))
            return;
        Object sel = getSingleSelected();
        if (sel instanceof t3.utils.opentree.folders.ViewsFolder) {
            t3.utils.opentree.folders.ViewsFolder root = (t3.utils.opentree.folders.ViewsFolder) sel;
            if (root.isLoaded() == false)
                return;
            if (root.getChildCount() == 0)
                return;

            // A new model replaces the clipboard, so anything copied earlier is dropped rather
            // than merged.
            clipboard = new TreeSelectionModel();
            clipboard.views = root.getItems();

            // The dialog carries a toggle stored under "copy_collections", so the user can turn
            // this hint off.
            MessageDialogs.openNotice(appWindow.getShell(), "Copy Views",
                    "How to copy views between databases:\n\n" +
                    "Right-click your target database, then choose \"Paste Views\".",
                    MessageDialog.INFORMATION, "copy_collections", 
                    new String [] { IDialogConstants.OK_LABEL }, 0, -1);

            return;
        }
    }

    @Deprecated
    public boolean hasCopiedViews() {
        return clipboard.collections.isEmpty() == false;
    }

    @Deprecated
    public boolean hasCopiedNodes() {
        return clipboard.nodes.isEmpty() == false;
    }

    /**
     * Runs only for a single selection. A database selection only records a metric. A collection
     * selection also fetches its stats and logs the document count once per collection.
     */
    public void logSelectedDocumentCount() {
        Object [] data = getSelectedData();
        if (data == null || data.length != 1) {
            return;
        } else if (data[0] instanceof DatabaseNode) {
            DatabaseNode db = (DatabaseNode) data[0];
            Connection3 conn = db.getConnection();
            if (conn == null) {
                return;
            }

            conn.getStatsService().databaseSelected(db.getName());
        } else if (data[0] instanceof CollectionNode) {
            CollectionNode node = (CollectionNode) data[0];
            Connection3 conn = node.getConnection();
            if (conn == null) {
                return;
            }
            conn.getStatsService().collectionSelected(node.getDatabaseName(), node.getName());

            // The key joins connection, database and collection names, e.g. "local" + "shop" +
            // "orders" gives "local.shop.orders". It stops the count from being fetched and sent
            // more than once.
            String key = node.getConnectionNode()
                    .getName() + "." + node.getDatabaseName() + "." + node.getName();
            if (ActivityLogger.INSTANCE.isCollectionDataAlreadySent(key)) {
                return;
            }
            ListenableFuture<Document2> docCount =
                    conn.getStatsService().fetchStats(node.getDatabaseName(),
                            node.getName());
            // Runnable::run runs the listener on whatever thread completes the future. The
            // listener fires only after completion, so the 100 ms limit on get does not block. A
            // failed future leaves d null and nothing is logged.
            docCount.addListener(
                    () -> {
                        Document2 d = null;
                        try {
                            d = docCount.get(100, TimeUnit.MILLISECONDS);
                        } catch (Exception e) {
                            // ignore
                        }
                        if (d != null) {
                            Object o = d.getValueByPath("count");
                            // Any Number is accepted. intValue cuts counts above Integer.MAX_VALUE
                            // down to int.
                            if (o instanceof Number) {
                                ActivityLogger.INSTANCE.logDocumentCount(node,
                                        ((Number) o).intValue());
                            }
                        }
                    }, Runnable::run);
        }
    }

    /**
     * Opens a SQL view for the first selected item. A connection passes no database or collection.
     * A database passes only its name. A collection passes both names. An index item passes only
     * its database name. Any other selection does nothing.
     */
    void reloadSelectedItem() {
        Object sel = getFirstSelected();
        if (sel == null) {
            return;
        }

        DatabaseNode db = null;
        CollectionNode coll = null;
        Connection3 conn;
        if (sel instanceof ConnectionNode) {
            conn = ((ConnectionNode) sel).getConnection();
        } else {
            if (sel instanceof CollectionNode) {
                coll = (CollectionNode) sel;
                db = coll.getDatabase();
            } else if (sel instanceof DatabaseNode) {
                db = (DatabaseNode) sel;
            } else if (sel instanceof IndexNode) {
                IndexNode ixItem = (IndexNode) sel;
                db = ixItem.getDatabase();
            } else {
                return;
            }

            // Virtual databases never open a view.
            if (db.isInaccessible()) {
                return;
            }

            conn = db.getConnectionNode().getConnection();
        }

        appWindow.openSqlView(appWindow.getTabs(), conn, db != null ?
                db.getName() : null, coll != null ? coll.getName() : null);
    }

    /**
     * Reloads the details panel only when exactly one item is selected.
     */
    private void refreshSelectedDetails() {
        Object [] data = getSelectedData();
        if (data == null || data.length != 1)
            return;

        ItemPanel details = resolveTarget();
        if (details != null)
            details.reload();
    }

    /**
     * Every selected item must be a FunctionItem, or the cast in the stream throws. The names keep
     * the selection order.
     */
    private void passSelectedNames() {
        Object [] data = getSelectedData();
        if (data == null || data.length == 0)
            return;

        ItemPanel details = resolveTarget();
        if (details != null) {
            @SuppressWarnings("unchecked")
            List<String> names = Arrays.stream(data)
                    .map(FunctionItem.class::cast)
                    .map(NamedItem::getName)
                    .collect(Collectors.toList());

            details.selectFunctions(names);
        }
    }

    /**
     * Expects exactly one selected FunctionItem. A null name from the dialog ends the method
     * without calling the service.
     */
    private void renameFunction() {
        Object [] data = getSelectedData();
        if (data == null || data.length != 1)
            return;

        FunctionItem selected = (FunctionItem) data[0];

        String oldName = selected.getName();

        String newName = DialogHelper.askNewName(appWindow.getShell(), oldName);
        if (newName == null)
            return;

        appWindow.getController()
                .getFunctionService()
                .renameFunction(selected.getConnection(),
                        selected.getDatabaseName(), oldName, newName,
                        DialogHelper.createProgress(appWindow.getShell(),
                                "Rename function"),
                        (Consumer<Boolean>) result -> {
                            // The window is updated only when the service reports true. Errors go
                            // to the error dialog instead.
                            if (result) {
                                appWindow.renameField(
                                        selected.getConnection(),
                                        selected.getDatabaseName(),
                                        oldName, newName);
                            }
                },
                (Consumer<Throwable>) t -> DialogHelper.showError(appWindow.getShell(), t));
    }

    /**
     * Every selected item must be a FunctionItem. The first item's parent must be a
     * FunctionGroupNode. Its connection and database are used for all names, so the selection is
     * assumed to share one folder.
     */
    private void removeFunctions() {
        Object [] data = getSelectedData();
        if (data == null || data.length == 0)
            return;

        @SuppressWarnings("unchecked")
        List<FunctionItem> selected = Arrays.stream(data)
                .map(FunctionItem.class::cast)
                .collect(Collectors.toList());

        List<String> allNames = selected.stream()
                .map(NamedItem::getName)
                .collect(Collectors.toList());

        t3.utils.opentree.folders.FunctionsFolder db =
                (t3.utils.opentree.folders.FunctionsFolder) selected.get(0).getParentFolder();

        String message = DialogHelper.removeConfirmation(allNames);
        boolean result = DialogHelper.confirm(appWindow.getShell(), message);
        if (result == false)
            return;

        // The window is changed only in the success callback, after the user has confirmed.
        appWindow.getController()
                .getFunctionService()
                .removeFunctions(db.getConnection(),
                        db.getDatabaseName(),
                        allNames,
                        () -> appWindow.removeFields(db.getConnection(), db.getDatabaseName(), allNames),
                        t -> MessageDialogs.showError(appWindow.getShell(), "Remove functions", "Failed to remove function(s).", t)
                );
    }

    /**
     * Expects exactly one UsersNode. The edit view opens only when the dialog returns OK.
     */
    private void editView() {
        Object [] items = getSelectedData();
        if (items == null || items.length != 1)
            return;

        UsersNode view = (UsersNode) items[0];
        UserDialog dlg = new UserDialog(appWindow.getShell(), true,
                appWindow.getController().getUserService());

        dlg.setDatabase(view.getConnection(), view.getDatabaseName());

        int result = dlg.open();
        if (result == IDialogConstants.OK_ID) {
            appWindow.openEditView(view.getConnection(), view.getDatabaseName(), dlg.getUser());
        }
    }

    /**
     * Expects exactly one UserItem. The dialog starts with that user's roles, and the update
     * happens only on OK.
     */
    private void editUser() {
        Object [] rawData = getSelectedData();
        if (rawData == null || rawData.length != 1)
            return;

        t3.utils.opentree.UserItem data = (t3.utils.opentree.UserItem) rawData[0];
        UserDialog dlg = new UserDialog(appWindow.getShell(), false, appWindow.getController().getUserService());

        dlg.setDatabase(data.getConnection(), data.getDatabaseName());
        dlg.setRoles(data.getUser().getRoles());

        int result = dlg.open();
        if (result == IDialogConstants.OK_ID) {
            appWindow.updateUser(data.getConnection(), data.getDatabaseName(),
                    data.getName(), dlg.getUser());
        }
    }

    /**
     * Every selected item must be a UserItem. Connection and database come from the first item's
     * parent UsersNode.
     */
    private void dropUsers() {
        Object [] objs = getSelectedData();
        if (objs == null || objs.length == 0)
            return;

        @SuppressWarnings("unchecked")
        List<t3.utils.opentree.UserItem> selected = Arrays.stream(objs).map(t3.utils.opentree.UserItem.class::cast)
                .collect(Collectors.toList());

        List<t3.utils.auth.model.UserRecord> allData = selected.stream()
                .map(t3.utils.opentree.UserItem::getUser)
                .collect(Collectors.toList());

        // One user is named in the prompt; several are counted, e.g. "Drop 3 users?".
        String message;
        if (allData.size() == 1) {
            message = "Drop user \"" + allData.get(0).getName() + "\"?";
        } else {
            message = "Drop " + allData.size() + " users?";
        }

        if (MessageDialogs.confirm(appWindow.getShell(),
                "Drop User", message) == false) {
            return;
        }

        Display display = appWindow.getShell().getDisplay();

        UsersNode view = (UsersNode) selected.get(0).getParentFolder();
        // The success and failure callbacks both remove every selected name from the window.
        // display::asyncExec runs both callbacks on the UI thread.
        appWindow.getController().getUserService()
                .dropUsers(
                        view.getConnection(), view.getDatabaseName(), allData,
                        ignore -> appWindow.removeIndexes(view.getConnection(), view.getDatabaseName(),
                                allData.stream()
                                    .map(t3.utils.auth.model.UserRecord::getName)
                                    .collect(Collectors.toList()))
                        ,
                        (ignore1, offender, t) -> {
                            appWindow.removeIndexes(view.getConnection(), view.getDatabaseName(),
                                    allData.stream()
                                        .map(t3.utils.auth.model.UserRecord::getName)
                                        .collect(Collectors.toList()))
                            ;
                            // An empty name is shown when the service gives no offender.
                            String offenderName = "";
                            if (offender != null)
                                offenderName = offender.getName();
                            MessageDialogs.showError(appWindow.getShell(), "Drop Users",
                                    "Failed to drop user \"" + offenderName +"\"", t);
                        },
                        display::asyncExec);
    }

    /**
     * Expects exactly one GroupNode. The new role starts with an empty name in the group's
     * database and is typed as USER.
     */
    private void addUser() {
        Object [] rawData = getSelectedData();
        if (rawData == null || rawData.length != 1)
            return;

        t3.utils.opentree.folders.GroupNode data = (t3.utils.opentree.folders.GroupNode) rawData[0];
        UserEditDialog dlg = new UserEditDialog(appWindow.getShell(), appWindow.getController().getUserService(), EditMode.ADD_NEW_2_6);
        dlg.setConnection(data.getConnection());
        t3.utils.auth.model.RoleRecord rr = new t3.utils.auth.model.RoleRecord("", data.getDatabaseName());
        rr.setType(t3.utils.security.principal.PrincipalType.USER);
        dlg.setRole(rr);

        int result = dlg.open();
        if (result == IDialogConstants.OK_ID) {
            appWindow.addDocument(data.getConnection(), data.getDatabaseName(), dlg.getRole());
        }
    }

    /**
     * Roles whose type is not USER open in VIEW_2_6 mode. They are never written back, even when
     * the dialog returns OK.
     */
    private void editRole() {
        Object [] rawData = getSelectedData();
        if (rawData == null || rawData.length != 1)
            return;

        t3.utils.opentree.RoleItem data = (t3.utils.opentree.RoleItem) rawData[0];
        t3.utils.auth.model.RoleRecord rr = data.getRole();
        EditMode mode;
        if (rr.getType().equals(t3.utils.security.principal.PrincipalType.USER) == false)
            mode = EditMode.VIEW_2_6;
        else
            mode = EditMode.EDIT_2_6;

        UserEditDialog dlg = new UserEditDialog(appWindow.getShell(),
                appWindow.getController().getUserService(),
                mode);

        dlg.setConnection(data.getConnection());
        dlg.setRole(rr);

        int result = dlg.open();
        if (result == IDialogConstants.OK_ID) {
            if (mode != EditMode.VIEW_2_6) {
                appWindow.updateDocument(data.getConnection(), data.getDatabaseName(), dlg.getRole());
            }
        }
    }

    /**
     * Every selected item must be a RoleItem. Connection and database come from the first item's
     * parent GroupNode.
     */
    private void removeRoles() {
        Object [] objs = getSelectedData();
        if (objs == null || objs.length == 0)
            return;

        @SuppressWarnings("unchecked")
        List<t3.utils.opentree.RoleItem> selected = Arrays.stream(objs).map(t3.utils.opentree.RoleItem.class::cast)
                .collect(Collectors.toList());

        @SuppressWarnings("unchecked")
        List<t3.utils.auth.model.RoleRecord> allData = selected.stream()
                .map(t3.utils.opentree.RoleItem::getRole)
                .collect(Collectors.toList());

        String message;
        if (allData.size() == 1) {
            message = "Remove role \"" + allData.get(0).getName() + "\"?";
        } else {
            message = "Remove " + allData.size() + " roles?";
        }

        if (MessageDialogs.confirm(appWindow.getShell(),
                "Remove Roles", message) == false) {
            return;
        }

        Display display = appWindow.getShell().getDisplay();

        t3.utils.opentree.folders.GroupNode view = (t3.utils.opentree.folders.GroupNode) selected.get(0).getParentFolder();
        // The names removed from the window come from the list the service hands to each callback,
        // not from allData. display::asyncExec runs the callbacks on the UI thread.
        appWindow.getController().getUserService()
                .dropRoles(
                        view.getConnection(), allData,
                        ignore -> appWindow.removeDocuments(view.getConnection(), view.getDatabaseName(),
                                ignore.stream()
                                        .map(t3.utils.auth.model.RoleRecord::getName)
                                        .collect(Collectors.toList()))
                        ,
                        (ignore1, offender, t) -> {
                            appWindow.removeDocuments(view.getConnection(), view.getDatabaseName(),
                                    ignore1.stream()
                                            .map(t3.utils.auth.model.RoleRecord::getName)
                                            .collect(Collectors.toList()))
                            ;
                            // An empty name is shown when the service gives no offender.
                            String offenderName = "";
                            if (offender != null)
                                offenderName = offender.getName();
                            MessageDialogs.showError(appWindow.getShell(), "Remove Roles",
                                    "Failed to remove role \"" + offenderName +"\"", t);
                        },
                        display::asyncExec);
    }

    /**
     * Marks a DataSourceNode as shown and adds it to the proxy for its connection under the first
     * top-level item. That proxy is created if none exists. The flag is set before the connection
     * check, so it stays set when the connection is null.
     */
    final void showItem() {
        Object obj = getFirstSelected();
        if (!(obj instanceof DataSourceNode))
            return;

        DataSourceNode item = (DataSourceNode) obj;
        item.setShownInTree(true);

        // The data of the first top-level tree item must be the TreeData that holds the proxies.
        TreeData source = (TreeData) tree.getItem(0).getData();

        ConnectionNode connNode = item.getConnectionNode();
        if (connNode == null)
            return;

        ConnectionProxyNode proxy = null;
        for (ConnectionProxyNode node : (List<ConnectionProxyNode>) source.getItems()) {
            if (node.getConnectionNode().equals(connNode)) {
                proxy = node;
                break;
            }
        }

        if (proxy == null) {
            proxy = new ConnectionProxyNode(source, connNode);
        }

        proxy.addChild(item);

        // Both the proxy root and the connection node are refreshed, so the item's state changes
        // in both places.
        treeViewer.refresh(source, true);
        treeViewer.update(source, null);
        treeViewer.refresh(connNode, true);
        treeViewer.update(connNode, null);
    }

    /**
     * Reverse of showItem. If no proxy matches the connection, only the flag changes.
     */
    final void hideItem() {
        Object obj = getFirstSelected();
        if (!(obj instanceof DataSourceNode))
            return;

        DataSourceNode item = (DataSourceNode) obj;
        item.setShownInTree(false);

        TreeData source = (TreeData) tree.getItem(0).getData();

        ConnectionNode connNode = item.getConnectionNode();
        if (connNode == null)
            return;

        ConnectionProxyNode proxy = null;
        for (ConnectionProxyNode node : (List<ConnectionProxyNode>) source.getItems()) {
            if (node.getConnectionNode().equals(connNode)) {
                proxy = node;
                break;
            }
        }

        if (proxy == null)
            return;

        proxy.removeChild(item);

        // A proxy left with no children is removed, so this path never leaves an empty proxy
        // behind.
        if (proxy.getChildren().isEmpty()) {
            source.removeProxy(proxy);
        }

        treeViewer.refresh(source, true);
        treeViewer.update(source, null);
        treeViewer.refresh(connNode, true);
        treeViewer.update(connNode, null);
    }

    /**
     * Needs the alias feature and a DataSourceNode as the first selection. The alias is stored
     * trimmed, and only after OK.
     */
    private void editAlias(boolean isEdit) {
        if (!AppInfo.checkFeature(appWindow.getShell(), Feature.ITEM_ALIAS))
            return;

        Object obj = getFirstSelected();
        if (!(obj instanceof DataSourceNode))
            return;
        DataSourceNode item = (DataSourceNode) obj;

        // E.g. "Add an Alias for orders. Aliases are only saved locally."
        String message = "%s Alias for %s. Aliases are only saved locally.";
        InputDialog dlg = new AliasNameDialog(this, appWindow.getShell(),
                isEdit ? "Edit Alias" : "Add Alias",
                isEdit ? String.format(message, "Edit the", item.getName())
                        : String.format(message, "Add an", item.getName()),
                item);
        int result = dlg.open();
        if (result != IDialogConstants.OK_ID)
            return;

        item.setAlias(dlg.getValue().trim());
        refreshItem(item);
    }

    final void clearAlias() {
        if (!AppInfo.checkFeature(appWindow.getShell(), Feature.ITEM_ALIAS))
            return;

        Object obj = getFirstSelected();
        if (!(obj instanceof DataSourceNode))
            return;
        DataSourceNode item = (DataSourceNode) obj;
        item.clearAlias();
        refreshItem(item);
    }

    /**
     * For a collection or a database, the open panels of that database are disposed. The item is
     * refreshed, and then the whole tree.
     */
    private void refreshItem(DataSourceNode item) {
        fireItemChanged(item);
        if (item instanceof CollectionNode) {
            CollectionNode node = (CollectionNode) item;
            disposePanelsFor(item.getConnection(), node.getDatabase().getName());
        } else if (item instanceof DatabaseNode) {
            DatabaseNode node = (DatabaseNode) item;
            disposePanelsFor(item.getConnection(), node.getName());
        }
        treeViewer.refresh(item, true);
        treeViewer.update(item, null);
        treeViewer.refresh();
    }

    /**
     * Needs the annotations feature. Unlike an alias, the note is stored exactly as entered, and
     * only after OK.
     */
    private void editNote(boolean isEdit) {
        if (!AppInfo.checkFeature(appWindow.getShell(), Feature.ITEM_ANNOTATIONS))
            return;

        Object obj = getFirstSelected();
        if (!(obj instanceof DataSourceNode))
            return;
        DataSourceNode item = (DataSourceNode) obj;

        StyledString message = TextUtils2.styledName(item.getName(), item.getTypeLabel());
        NoteDialog dlg = new NoteDialog(appWindow.getShell(),
                isEdit ? "Edit Note" : "Add Note",
                isEdit ? new StyledString("Edit the Note for ").append(message)
                        : new StyledString("Add a Note for ").append(message),
                item.getNote());

        int result = dlg.open();
        if (result != IDialogConstants.OK_ID)
            return;

        item.setNote(dlg.getValue());
        treeViewer.refresh(item, true);
        treeViewer.update(item, null);
    }

    final void clearNote() {
        if (!AppInfo.checkFeature(appWindow.getShell(), Feature.ITEM_ANNOTATIONS))
            return;

        Object obj = getFirstSelected();
        if (!(obj instanceof DataSourceNode))
            return;
        DataSourceNode item = (DataSourceNode) obj;
        item.clearNote();
        treeViewer.refresh(item, true);
        treeViewer.update(item, null);
    }

    final void noOp() {
    }

    /**
     * Holds copied items. copyViews2 replaces it with a new model rather than clearing it.
     */
    private TreeSelectionModel clipboard = new TreeSelectionModel();

    public TreeSelectionModel getClipboard() {
        return clipboard;
    }

    /**
     * Returns null once the tree is disposed. Otherwise it holds one entry per selected item, each
     * item's data as it is, which may be null.
     */
    private Object [] getSelectedData() {
        if (tree.isDisposed())
            return null;
        TreeItem [] items = tree.getSelection();
        if (items == null)
            return null;
        return Arrays.stream(items)
                .map(Widget::getData)
                .toArray();
    }

    /**
     * Never returns null. Only DataSourceNode data is kept, and other selected items are skipped.
     */
    public List getSelectedItems() {
        if (tree.isDisposed())
            return new ArrayList<>();
        TreeItem [] items = tree.getSelection();
        if (items == null)
            return new ArrayList<>();
        List result = new ArrayList<>();

        for (TreeItem item : items) {
            Object data = item.getData();
            if (data instanceof DataSourceNode) {
                result.add((DataSourceNode) data);
            }
        }

        return result;
    }

    /**
     * Returns null when nothing is selected.
     */
    private Object getFirstSelected() {
        Object [] sel = getSelectedData();
        if (sel.length == 0)
            return null;
        return sel[0];
    }

    /**
     * Returns null unless exactly one item is selected.
     */
    private Object getSingleSelected() {
        Object [] sel = getSelectedData();
        if (sel.length != 1)
            return null;
        return sel[0];
    }

    /**
     * True when the DataSourceNodes among objs use at most one distinct connection, compared by
     * equals. Other items are ignored, so an empty array gives true.
     */
    private boolean allSameConnection(Object [] objs) {
        return Arrays.stream(objs)
                .filter(item -> item instanceof DataSourceNode)
                .map(item ->
                        ((DataSourceNode) item).getConnection())
                .distinct()
                .count() <= 1;
    }

    /**
     * True when no selected DataSourceNode has the same server key as a node already in the
     * clipboard. An empty clipboard always gives true.
     */
    private boolean noneAlreadyCopied(Object [] objs) {
        Set alreadyCopied = clipboard.nodes.stream()
                .map(item -> item.getConnection()
                        .getServerKey())
                .collect(Collectors.toSet());
        return Arrays.stream(objs)
                .filter(item -> item instanceof DataSourceNode)
                .map(item ->
                        ((DataSourceNode) item).getConnection())
                .map(Connection3::getServerKey)
                .noneMatch(alreadyCopied::contains);
    }

    /**
     * True when the IndexItems among objs share at most one database. Other items are ignored.
     */
    private boolean allSameCollection(Object [] objs) {
        return Arrays.stream(objs)
                .filter(item -> item instanceof IndexNode)
                .map(item ->
                        ((IndexNode) item).getDatabase())
                .distinct()
                .count() <= 1;
    }

    /**
     * Searches only top-level items. Returns null when the tree is disposed or no connection node
     * matches.
     */
    public Connection3 findConnection(UUID connectionId) {
        TreeItem treeItem = findTreeItem(connectionId);
        if (treeItem != null && treeItem.getData() instanceof ConnectionNode) {
            return ((ConnectionNode) treeItem.getData()).getConnection();
        }
        return null;
    }

    private TreeItem findTreeItem(UUID connectionId) {
        Tree tree = getTree();
        if (WidgetUtils.isDisposed(tree)) {
            return null;
        }

        for (TreeItem aChild : tree.getItems()) {
            Object data = aChild.getData();
            if (data instanceof ConnectionNode) {
                ConnectionNode connNode = (ConnectionNode) data;
                // The match uses the id in the connection settings.
                if (connNode.getConnection().getSettings().getId().equals(connectionId)) {
                    return aChild;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }


    @Override
    public String getStateId() {
        return "OpenConnectionsTree";
    }

    public final ViewState createState() {
        ViewState state = new ViewState();
        writeState(state);
        return state;
    }

    /**
     * Saves each top-level connection node as a PropertyMap string, adding its "expanded" flag, in
     * tree order. Other top-level items are not saved.
     */
    public void writeState(ViewState memento) {
        List<String> nodeStates = new ArrayList<>();

        for (TreeItem aChild : getTree().getItems()) {
            if (aChild.getData() instanceof ConnectionNode) {
                ConnectionNode cn = (ConnectionNode) aChild.getData();
                PropertyMap mp = new PropertyMap(cn.getState().toMap());
                mp.put("expanded", aChild.getExpanded());
                nodeStates.add(mp.toData());
            }
        }

        memento.put("connectionNodes", nodeStates);
    }

    // Re-creates each saved connection node and restores whether it was expanded.
    public void readState(ViewState memento) {
        @SuppressWarnings("unchecked")
        List<String> nodeStates = (List<String>) memento.get("connectionNodes");
        // "connectionNodes" must be present, and each entry must hold "expanded", or the cast and
        // unboxing below throw. Each node is restored in its own runAfterRestore task.
        nodeStates.stream()
                .map(PropertyMap::new)
                .forEach(mp ->
            runAfterRestore(() -> {
                ParamMap params = new ParamMap();
                ConnectionNode cn = (ConnectionNode) CopyOperation.read(
                        ConnectionNode.class,
                        mp.toData(), params);

                // A node that cannot be read is skipped, but the tree is still refreshed.
                if (cn != null) {
                    appWindow.getController().getConnectionNodes().add(cn);
                    boolean expanded = (Boolean) mp.get("expanded");
                    if (expanded) {
                        // Expansion is queued on the UI thread, so it runs after the node has been
                        // added to the controller.
                        WidgetUtils.runIfAlive(getTree(), (Runnable) () ->
                                treeViewer.setExpandedState(cn, true));
                    }
                    UUID connId = cn.getConnection().getId();
                    appWindow.getController().restoreConnection(connId);
                }
                refreshTree(true);
            })
        );
    }

    @Override
    public PropertyBag getState() {
        return createState();
    }
}
