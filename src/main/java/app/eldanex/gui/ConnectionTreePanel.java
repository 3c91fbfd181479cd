/*
 * Builds a toolbar, a tree viewer of connection nodes and a popup menu, and turns button and menu
 * clicks into connect, disconnect and refresh calls on the application controller. Connections are
 * read from the application window's connection tree, passed through connectionFilter, wrapped in
 * ConnectionNode and kept in one list that is also the viewer's input. After a controller call the
 * action methods run refreshConnections, which refills that list, resolves pending export targets
 * to collection nodes, selects a node and sets which tool items are enabled. Selection changes run
 * updateButtons, which also forwards the selection to the selection listener.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import app.utils.connman.Connection3;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.ShowListener;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.export.query.ExportQueryTarget;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.ConnectionTreeContentProvider;
import t3.utils.opentree.ConnectionTreeLabelProvider;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.NodeTreeViewer;
import t3.utils.opentree.TreeData;

/**
 * As a ShowListener the panel defers loading connections until onShow runs, rather than loading
 * them in the constructor.
 */
public class ConnectionTreePanel implements ShowListener {

    /**
     * A tool item stays null when its show flag is false; setItemEnabled ignores null items, so
     * enable logic elsewhere needs no flag checks.
     */
    private ToolItem connectItem;
    /**
     * Show flags default to true in the constructors that take none; createToolItems and
     * fillContextMenu read them, so they must be set before createToolItems runs.
     */
    private boolean showConnect = true;

    private ToolItem disconnectItem;
    private boolean showDisconnect = true;

    private ToolItem disconnectOthersItem;
    private boolean showDisconnectOthers = true;

    private ToolItem disconnectAllItem;
    private boolean showDisconnectAll = true;

    private ToolItem refreshItem;
    private boolean showRefresh = true;

    /**
     * Set in createTree; createContextMenu and most other methods dereference it without a null
     * check.
     */
    private NodeTreeViewer treeViewer;

    /**
     * Its items are disposed and rebuilt each time fillContextMenu runs.
     */
    private Menu contextMenu;

    /**
     * Receives the viewer's IStructuredSelection on every updateButtons call.
     */
    private final Consumer selectionListener;
    private final Connection3 connectionManager;
    /**
     * Elements are cast to ExportQueryTarget in refreshConnections; the list is not cleared there,
     * so its targets are resolved again on every refresh.
     */
    private java.util.List pendingSelections = new ArrayList<>();
    /**
     * This same list object is handed to the viewer as input and later cleared and refilled in
     * place, so the viewer sees new content after refresh and onShow can compare it with the
     * current input.
     */
    private final List<ConnectionNode> connections = new ArrayList<>();
    /**
     * The default accepts every connection; the filter result is cast to boolean, so it must
     * return a non-null Boolean.
     */
    private Function connectionFilter = (Function<Connection3, Boolean>) item -> true;

    /**
     * Shows all five actions, has no pending selections and no filter, and puts the toolbar in the
     * same parent as the tree.
     */
    public ConnectionTreePanel(Composite parent, boolean compact, int level, Consumer selectionListener, Connection3 connectionManager) {

        this.selectionListener = selectionListener;
        this.connectionManager = connectionManager;

        // createContextMenu needs the viewer made by createTree, so this order must be kept.
        createToolItems(parent);
        createTree(parent, compact, level);
        createContextMenu();
    }

    public ConnectionTreePanel(Composite parent, boolean compact, int level, Consumer selectionListener, Connection3 connectionManager,
                               java.util.List pendingSelections,
                               boolean showConnect, boolean showDisconnect, boolean showDisconnectAll, boolean showDisconnectOthers, boolean showRefresh, Function connectionFilter) {

        this.selectionListener = selectionListener;
        this.connectionManager = connectionManager;
        // The caller's list is stored as is, not copied.
        this.pendingSelections = pendingSelections;

        this.showConnect = showConnect;
        this.showDisconnect = showDisconnect;
        this.showDisconnectAll = showDisconnectAll;
        this.showDisconnectOthers = showDisconnectOthers;
        this.showRefresh = showRefresh;

        this.connectionFilter = connectionFilter;

        createToolItems(parent);
        createTree(parent, compact, level);
        createContextMenu();
    }

    /**
     * Same defaults as the first constructor, but the toolbar goes into toolParent while the tree
     * stays in parent.
     */
    public ConnectionTreePanel(Composite parent, boolean compact, int level, Consumer selectionListener, Connection3 connectionManager, Composite toolParent) {

        this.selectionListener = selectionListener;
        this.connectionManager = connectionManager;

        createToolItems(toolParent);
        createTree(parent, compact, level);
        createContextMenu();
    }

    private void createToolItems(Composite parent) {

        // The toolbar is created even when every show flag is false, leaving an empty bar.
        ToolBar toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(parent);

        if (this.showConnect) {
            // connect button
            connectItem = new ToolItem(toolBar, SWT.PUSH);
            connectItem.setText("Connect");
            // The listener objects receive this panel and are attached once; each button keeps its
            // listener for its lifetime.
            connectItem.addSelectionListener(new ConnectAction(this));

            connectItem.setImage(IconLoader.load(IconName.Connect));

            // The separator is added only with the connect button, splitting it from the
            // disconnect group.
            WidgetUtils.addSeparator(toolBar);
        }

        if (this.showDisconnect) {
            disconnectItem = new ToolItem(toolBar, SWT.PUSH);
            disconnectItem.setText("Disconnect");
            disconnectItem.setImage(IconLoader.load(IconName.Disconnect));

            disconnectItem.addSelectionListener(new DisconnectSelectedAction(this));
        }

        if (this.showDisconnectOthers) {
            disconnectOthersItem = new ToolItem(toolBar, SWT.PUSH);
            disconnectOthersItem.setText("Disconnect others");
            disconnectOthersItem.setImage(IconLoader.load(IconName.DisconnectOthers));

            disconnectOthersItem.addSelectionListener(new DisconnectOthersAction(this));
        }

        if (this.showDisconnectAll) {
            disconnectAllItem = new ToolItem(toolBar, SWT.PUSH);
            disconnectAllItem.setText("Disconnect all");
            disconnectAllItem.setImage(IconLoader.load(IconName.DisconnectAll));

            disconnectAllItem.addSelectionListener(new DisconnectAllToolAction(this));
        }

        // Manage tool button updates

        setItemEnabled(disconnectItem, false);
        // Nothing is selected yet, so both selection-based disconnect buttons start disabled;
        // disconnect all and refresh keep their default state until updateButtons or
        // refreshConnections runs.
        setItemEnabled(disconnectOthersItem, false);

        // Add a refresh button to the right of the tool bar
        if (this.showRefresh) {
            refreshItem = new ToolItem(toolBar, SWT.PUSH);
            refreshItem.setText("Refresh");
            refreshItem.setImage(IconLoader.load(IconName.Refresh));

            refreshItem.addSelectionListener(new RefreshToolAction(this));
        }
    }

    /**
     * Null-tolerant so callers can pass items whose show flag was false.
     */
    private void setItemEnabled(ToolItem item, boolean enabled) {
        if (item == null) {
            return;
        }

        item.setEnabled(enabled);
    }

    /**
     * Returns null when the tree is disposed, an empty array when nothing is selected, else each
     * selected item's data in the order the tree reports them.
     */
    private Object[] getSelectedData() {

        Tree tree = treeViewer.getTree();
        if (tree.isDisposed()) {
            return null;
        }

        TreeItem[] tItems = tree.getSelection();
        if (tItems == null) {
            return null;
        }

        return Arrays.stream(tItems).map(TreeItem::getData).toArray();
    }

    /**
     * Both a null result and an empty array give null; for example no selection yields null and
     * refresh then does nothing.
     */
    private Object getFirstSelectedData() {
        Object[] data = getSelectedData();
        return data == null || data.length == 0 ? null : data[0];
    }

    // region Context menu handling

    private void createContextMenu() {
        Tree tree = treeViewer.getTree();
        // The menu belongs to the tree's shell and is attached to the tree; it starts empty and
        // gets its items from fillContextMenu.
        contextMenu = new Menu(tree.getShell(), SWT.POP_UP);
        tree.setMenu(contextMenu);
        contextMenu.addMenuListener(new ContextMenuShowListener(this));
    }

    /**
     * Called just before showing the context menu.
     */
    final void fillContextMenu() {

        // Remove old items
        for (MenuItem item : contextMenu.getItems()) {
            // Without disposing, every showing would append another full set of items to the menu.
            item.dispose();
        }

        if (this.showConnect) {
            AcceleratorMenuItem connect = new AcceleratorMenuItem(contextMenu, SWT.NONE);
            connect.setText("Connect");
            connect.setImage(IconLoader.load(IconName.Connect));
            // Connect does not depend on the selection, so it is enabled unconditionally.
            connect.setEnabled(true);
            connect.addSelectionListener(new ConnectMenuAction(this));

            // Add separator
            new AcceleratorMenuItem(contextMenu, SWT.SEPARATOR);
        }

        // Read once and shared by the enable checks below, so all items reflect the same
        // selection.
        IStructuredSelection selection = treeViewer.getStructuredSelection();

        if (this.showDisconnect) {
            AcceleratorMenuItem disconnect = new AcceleratorMenuItem(contextMenu, SWT.NONE);
            disconnect.setText("Disconnect");
            disconnect.setImage(IconLoader.load(IconName.Disconnect));
            disconnect.setEnabled(!selection.isEmpty());
            disconnect.addSelectionListener(new DisconnectMenuAction(this));
        }

        if (this.showDisconnectOthers) {
            AcceleratorMenuItem disconnectOthers = new AcceleratorMenuItem(contextMenu, SWT.NONE);
            disconnectOthers.setText("Disconnect others");
            disconnectOthers.setImage(IconLoader.load(IconName.DisconnectOthers));
            // Needs a selection and more than one connection node; with a single connection loaded
            // it stays disabled whatever is selected.
            disconnectOthers.setEnabled(!selection.isEmpty() && connections.size() > 1);
            disconnectOthers.addSelectionListener(new DisconnectOthersMenuAction(this));
        }

        if (this.showDisconnectAll) {
            AcceleratorMenuItem disconnectAll = new AcceleratorMenuItem(contextMenu, SWT.NONE);
            disconnectAll.setText("Disconnect all");
            disconnectAll.setImage(IconLoader.load(IconName.DisconnectAll));
            // Depends only on whether any connection is loaded, not on the selection.
            disconnectAll.setEnabled(!connections.isEmpty());
            disconnectAll.addSelectionListener(new DisconnectAllMenuAction(this));
        }

        if (this.showRefresh) {
            AcceleratorMenuItem refresh = new AcceleratorMenuItem(contextMenu, SWT.NONE);
            refresh.setText("Refresh");
            refresh.setImage(IconLoader.load(IconName.Refresh));
            refresh.setEnabled(!selection.isEmpty());
            refresh.addSelectionListener(new RefreshMenuAction(this));
            // Shows the first key bound to the refresh action, which createTree also binds on the
            // tree's key listener.
            refresh.setAccelerator(Action2.CONNECTION_TREE_REFRESH_ALL.getFirstAccelerator());
        }
    }
    // endregion

    private void createTree(Composite parent, boolean compact, int level) {

        // Create a wrapper
        Composite wrapper = new Composite(parent, SWT.NONE);
        // The wrapper fills and grabs all space in the parent, with no spacing between its
        // children.
        wrapper.setLayout(LayoutBuilder.fillDefaults()
                .spacing(0, 0)
                .build());
        wrapper.setLayoutData(LayoutDataBuilder.create()
                .grab(true, true)
                .align(SWT.FILL, SWT.FILL)
                .build());

        // Create the tree using our style
        Tree tree;
        if (compact) {
            tree = (Tree) WidgetFactory.TREE.create(wrapper);
        } else {
            tree = (Tree) WidgetFactory.TREE.create(wrapper);
        }

        tree.setLayoutData(LayoutDataBuilder.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .span(2, 1)
                .build());

        // Create a tree viewer around that swt widget
        treeViewer = new ConnectionTreeViewer(this, tree);

        // Collection tree data
        ConnectionTreeContentProvider contentProvider = new ConnectionTreeContentProvider(treeViewer, level);
        // The content provider is given the viewer and the level passed to the constructor.
        treeViewer.setContentProvider(contentProvider);

        ConnectionTreeLabelProvider labelProvider = new ConnectionTreeLabelProvider();
        DelegatingStyledCellLabelProvider delegatingStyledCellLabelProvider = new DelegatingStyledCellLabelProvider(labelProvider);
        treeViewer.setLabelProvider(delegatingStyledCellLabelProvider);

        // Auto expand to the second level
        treeViewer.setAutoExpandLevel(2);

        // Only the first selected element is expanded; a double click on an expanded node leaves
        // it expanded.
        treeViewer.addDoubleClickListener((DoubleClickEvent event) -> {
            IStructuredSelection iss = (IStructuredSelection) event.getSelection();
            if (iss == null || iss.isEmpty()) {
                return;
            }

            Object element = iss.getFirstElement();
            treeViewer.setExpandedState(element, true);
        });

        // Every selection change recomputes enabled states and notifies the selection listener.
        treeViewer.addSelectionChangedListener((event) -> updateButtons());

        // Wire up shortcuts
        ShortcutRegistry shortcuts = new ShortcutRegistry();
        // The guard reads refreshItem at key time, so the shortcut does nothing when refresh is
        // hidden or disabled; refresh() then acts on the first selected node.
        shortcuts.bind(Action2.CONNECTION_TREE_REFRESH_ALL)
                .when((Predicate<Void>) v -> refreshItem != null && refreshItem.getEnabled())
                .then(this::refresh);

        // Attached to the tree itself, so the shortcut works only while the tree has keyboard
        // focus.
        treeViewer.getTree().addKeyListener(ShortcutBinder.toKeyListener(shortcuts));
    }

    public void dispose() {
        treeViewer.getTree().dispose();
    }

    @Override
    public void onShow() {
        // Only load the connections if the viewer doesn't show them yet
        if (! connections.equals(treeViewer.getInput())) {
            loadConnections();
            // No refetch here; pending targets are resolved first, otherwise the node whose
            // connection equals connectionManager is selected.
            refreshConnections(false, connectionManager);
        }
    }

    /**
     * Appends without clearing; onShow calls it only while the viewer input is not yet this list.
     */
    private void loadConnections() {
        // Load connections
        AppWindow.getInstance().getConnectionTree().getAllConnections().stream()
                .filter(c -> (boolean) connectionFilter.apply(c))
                .map(ConnectionNode::new)
                .forEach(connections::add);
        treeViewer.setInput(connections);
        // Removal comes after setInput, and in refreshConnections after refresh, because those are
        // the calls the existing comment says add that node.
        dropStarredNode();
    }

    /** The tree's content provider puts its Starred Items node into the input list; only connections stay. */
    private void dropStarredNode() {
        ((List<?>) connections).removeIf(TreeData.class::isInstance);
    }

    /**
     * toSelect may be null, in which case no node matches and the selection-based items are
     * disabled unless a pending target resolves.
     */
    private void refreshConnections(boolean fetchFromConnection, Connection3 toSelect) {
        if (fetchFromConnection) {
            // Cleared in place rather than replaced, so the viewer keeps pointing at the list it
            // holds as input.
            connections.clear();
            AppWindow.getInstance().getConnectionTree().getAllConnections().stream()
                    .filter(c -> (boolean) connectionFilter.apply(c))
                    .map(ConnectionNode::new)
                    .forEach(connections::add);
            treeViewer.refresh();
            dropStarredNode();
        }

        // Give the tree focus
        treeViewer.getTree().setFocus();

        // Select elements
        java.util.List toSelectResolved = new ArrayList();

        // Each target is matched by connection id, then database name, then collection name; for a
        // target with database "sales" and collection "orders", the orders CollectionNode is
        // selected only if both names are found, otherwise the target is skipped.
        if (!pendingSelections.isEmpty()) {
            for (Object selection : pendingSelections) {

                // Any element that is not an ExportQueryTarget throws ClassCastException here.
                ExportQueryTarget target = (ExportQueryTarget) selection;
                for (ConnectionNode connection : connections) {
                    if (target.getConnectionId().equals(connection.getConnection().getId())) {
                        DatabaseNode schema = connection.findMember(target.getDatabaseName());
                        if (schema != null) {
                            // Children are loaded before findCollection searches them; the
                            // callback passed does nothing.
                            schema.loadChildren(h -> {});

                            CollectionNode collection = schema.findCollection(target.getCollectionName());
                            if (collection != null) {
                                toSelectResolved.add(collection);
                            }
                        }
                    }
                }
            }
        }

        setItemEnabled(disconnectAllItem, !connections.isEmpty());

        // Resolved pending targets take priority over toSelect, which is then ignored.
        if (!toSelectResolved.isEmpty()) {
            setItemEnabled(disconnectItem, true);
            setItemEnabled(disconnectOthersItem, connections.size() > 1);
            // The true argument asks the viewer to reveal the selection, scrolling or expanding to
            // it.
            treeViewer.setSelection(new StructuredSelection(toSelectResolved), true);
            setItemEnabled(refreshItem, true);
        } else {
            ConnectionNode node = connections.stream()
                    .filter(connectionNode -> connectionNode.getConnection().equals(toSelect))
                    .findFirst()
                    .orElse(null);
            if (node != null) {
                setItemEnabled(disconnectItem, true);
                setItemEnabled(disconnectOthersItem, connections.size() > 1);
                treeViewer.setSelection(new StructuredSelection(node));
                setItemEnabled(refreshItem, true);
            } else {
                // Nothing to select, so the items that act on a selection are disabled.
                setItemEnabled(disconnectItem, false);
                setItemEnabled(disconnectOthersItem, false);
                setItemEnabled(refreshItem, false);
            }
        }
    }

    public void updateButtons() {
        IStructuredSelection selection = treeViewer.getStructuredSelection();

        // Null before the first setInput call, which makes disconnect all disabled.
        java.util.List input = (java.util.List) treeViewer.getInput();

        setItemEnabled(disconnectAllItem, input != null && !input.isEmpty());

        if (selection.isEmpty()) {
            setItemEnabled(disconnectItem, false);
            setItemEnabled(disconnectOthersItem, false);
            setItemEnabled(refreshItem, false);

        } else {
            setItemEnabled(disconnectItem, true);
            // Enabled when the input holds more elements than are selected; for example 3
            // connections with 1 selected enables it, 2 of 2 selected disables it. Selected child
            // nodes count toward the selection size too.
            setItemEnabled(disconnectOthersItem, input.size() > selection.size());
            setItemEnabled(refreshItem, true);
        }

        // Notify subscribers
        selectionListener.accept(selection);
    }

    public NodeTreeViewer getTreeViewer() {
        return this.treeViewer;
    }

    public IStructuredSelection getSelection() {
        return treeViewer.getStructuredSelection();
    }

    // region Action handling

    /**
     * Handles connect button click.
     */
    final void connect() {
        // A null result means no connection was picked, and nothing changes.
        Connection3 newConnection = AppWindow.getInstance().getController().pickConnection(true);
        if (newConnection != null) {
            // Refetches and selects the new connection; the lookup below then expands that node
            // one level and reveals it.
            refreshConnections(true, newConnection);

            ConnectionNode node = connections.stream()
                    .filter(c -> c.getConnection().equals(newConnection))
                    .findFirst()
                    .orElse(null);
            if (node != null) {
                treeViewer.expandToLevel(node, 1, true);
                treeViewer.setSelection(new StructuredSelection(node), true);
            }
        }
    }

    /**
     * Handles disconnect button click.
     */
    final void disconnectSelected() {
        java.util.List selection = treeViewer.getStructuredSelection().toList();

        // Gathered into a set, so a connection reached through several selected nodes is
        // disconnected once; the cast throws if a selected element is not a DataSourceNode.
        Set<Connection3> collect = (Set<Connection3>) selection.stream()
                .map(t -> ((DataSourceNode) t).getConnection())
                .collect(Collectors.toSet());
        for (Connection3 connection : collect) {
            AppWindow.getInstance().getController().disconnect(connection);
        }

        // Passing null selects no connection node; pending targets can still be selected.
        refreshConnections(true, null);
    }

    /**
     * Disconnects all connections except the selected ones.
     */
    final void disconnectOthers() {
        // This local list is the application-wide one, not the filtered field, so connections
        // hidden by connectionFilter are disconnected too.
        java.util.List connections = AppWindow.getInstance().getConnectionTree().getAllConnections();

        java.util.List selection = treeViewer.getStructuredSelection().toList();
        Set<Connection3> selectedConnections = (Set<Connection3>) selection.stream()
                .map(t -> ((DataSourceNode) t).getConnection())
                .collect(Collectors.toSet());

        for (Connection3 connection : (java.util.List<Connection3>) connections) {
            if (!selectedConnections.contains(connection)) {
                AppWindow.getInstance().getController().disconnect(connection);
            }
        }

        // Refresh the tree
        refreshConnections(true, null);

        // Reselect the previously selected nodes
        treeViewer.setSelection(new StructuredSelection(selection));

        // Manage enabled state
        updateButtons();
    }

    final void disconnectAll() {
        // Unfiltered list, so connections hidden from this tree are disconnected as well.
        java.util.List connections = AppWindow.getInstance().getConnectionTree().getAllConnections();

        for (Connection3 connection : (java.util.List<Connection3>) connections) {
            AppWindow.getInstance().getController().disconnect(connection);
        }

        // Refresh the elements after everything is disconnected
        refreshConnections(true, null);
    }

    final void refresh() {
        Object selectedElem = getFirstSelectedData();
        // Only a DataSourceNode as first selection triggers a refresh; any other element or no
        // selection does nothing.
        if (selectedElem instanceof DataSourceNode) {

            // Passed to the controller, which receives it after the refresh request; it refills
            // the tree and reselects the refreshed connection.
            Runnable postAction = () ->
                    refreshConnections(true, ((DataSourceNode) selectedElem).getConnection());

            AppWindow.getInstance().getController().refresh(((DataSourceNode) selectedElem).getConnection(), selectedElem, postAction);
        }
    }
    // endregion
}
