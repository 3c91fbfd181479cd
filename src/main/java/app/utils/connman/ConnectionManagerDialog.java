/*
 * Abstract SWT dialog that shows connection items and folders in a filterable tree and acts on the
 * selection through a toolbar, a right-click menu, keyboard shortcuts and drag and drop.
 * Subclasses supply the manager that creates, edits, deletes and connects items, plus the settings
 * key and column-width storage. The full item list lives in `connections`: createDialogArea builds
 * the widgets, refresh fills the tree and restores expanded folders and column widths, and close
 * saves both back. Selection changes usually end in updateButtonStates, which builds a fresh
 * ConnectionPermissions to decide enablement. Connecting waits on a Future in a background thread
 * and closes the dialog with OK on the UI thread once a non-null connection arrives.
 */
package app.utils.connman;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.GlobalToolbarManager;
import app.eldanex.gui.IconSettings;
import app.eldanex.gui.MenuUtils;
import t3.utils.AppInfo;
import t3.utils.settings.AppSettings;
import t3.utils.Feature;
import t3.utils.FeatureFlags;
import t3.utils.NamedThread;
import t3.utils.Platform;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.analytics.ActivityLogger;
import t3.utils.docking.Images;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.TreeExpansion;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

public abstract class ConnectionManagerDialog extends BaseDialog {
    /**
     * Written by the background thread in connectTo when the connect Future completes and returned
     * by getConnection; stays null until then, or if the Future yields null.
     */
    protected Connection3 connection = null;
    protected ConnectionTreeView connectionTree;
    private Composite contentArea;
    private Composite toolBarHolder;
    private ToolBar toolBar;
    private ToolItem newConnectionItem;
    private ToolItem newFolderItem;
    private ToolItem editItem;
    private ToolItem deleteItem;
    private ToolItem duplicateItem;
    private ToolItem toUriItem;
    private ToolItem importItem;
    private ToolItem exportItem;
    /**
     * Flat list holding both folders and connections. It is null until a setter stores a copy, and
     * refresh skips filling the tree while it is null. findConnectionById, getFolders and
     * isDescendantOf iterate it, so they need it to be set.
     */
    protected List<ConnectionItem> connections = null;
    /**
     * Actions checked in list order: the first match decides the tooltip and whether connectTo is
     * taken over. setFilters may store null, which every reader here checks.
     */
    private List<ConnectionAction> filters = new ArrayList<>();
    /**
     * Optional; when it returns a non-null handle for an item id, connectTo uses that handle
     * without starting a connect task.
     */
    private Function<UUID, Connection3> connectionLookup;
    static String lastKey;
    /**
     * Selected once the dialog area is built, forced expanded in refresh if it is a folder, and
     * returned by getSelectedConnection while the tree does not yet exist.
     */
    private ConnectionItem initialConnection;
    /**
     * When false, the OK button is hidden and disabled, the Connect menu item is disabled and
     * connectTo returns at once.
     */
    private boolean actionsEnabled = true;

    public ConnectionManagerDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Returns early once the shell is disposed, because async callbacks from connectTo can run
     * after the dialog closed. A new ConnectionPermissions is built on every call, with the flag
     * passed through. New Connection and New Folder are always enabled here. Example: canEdit
     * true, locked true and not shared enables Edit but disables Duplicate, To URI and OK.
     */
    void updateButtonStates(boolean updateActionButtonState) {
        if (WidgetUtils.isDisposed(getShell())) return;
        final ConnectionPermissions permissions = new ConnectionPermissions(this, updateActionButtonState);

        WidgetUtils.setEnabled(newConnectionItem, true);
        WidgetUtils.setEnabled(newFolderItem, true);
        // The team block only applies when the feature flag is on and the selection is shared.
        // With the flag off, a shared item is treated like any other.
        boolean teamBlocked =
                FeatureFlags.TEAM_SHARING.isEnabled() && permissions.sharedWithTeam;
        WidgetUtils.setEnabled(editItem, permissions.canEdit && !teamBlocked);
        WidgetUtils.setEnabled(deleteItem, permissions.canDelete && !teamBlocked);
        WidgetUtils.setEnabled(duplicateItem, permissions.canEdit && !permissions.locked && !teamBlocked);
        WidgetUtils.setEnabled(exportItem, permissions.canDelete && !teamBlocked);
        WidgetUtils.setEnabled(toUriItem, permissions.canEdit && !permissions.locked && !teamBlocked);
        // Visibility follows actionsEnabled, so a dialog opened with actions disabled shows no OK
        // button. getButton assumes the button bar already exists.
        getButton(IDialogConstants.OK_ID).setVisible(areActionsEnabled());
        getButton(IDialogConstants.OK_ID).setEnabled(permissions.canEdit && !permissions.locked && areActionsEnabled());
    }

    private void populateTree(List<ConnectionItem> connections) {
        connectionTree.setItems(connections);
    }

    @Override
    protected void refresh() {
    	// Fills the tree from the held list, then expands the folder ids saved under
    	// getSettingsKey and selects the first top-level item. Button states, focus, the Cancel
    	// label and column widths are still updated when connections is null.
    	final Tree tree = this.connectionTree.getTree();
    	if(null != this.connections) {
            populateTree(this.connections);
            // The saved ids are copied into a new set, so adding the initial folder's id does not
            // alter the stored collection.
            final Set<UUID> expandedConns = new HashSet<>(AppSettings.getInstance().getStore().getConnectionKeys(this.getSettingsKey()));
            if (initialConnection != null && initialConnection.isFolder()) {
            	expandedConns.add(initialConnection.getId());
            }
            connectionTree.restoreState(connections, expandedConns);
            if (!connections.isEmpty()) {
                // A non-empty list that produced no tree rows is only logged, and nothing is
                // selected.
                if (tree.getItemCount() > 0) {
                    tree.select(tree.getItem(0));
                } else {
                    Logger.warn("Tree contains no items despite there being {} available connections.", connections.size());
                }
            }
        }
        updateButtonStates(true);
        // Focus moves to the tree only when something is selected, so keyboard shortcuts bound to
        // the tree act immediately.
        if (tree.getSelectionCount() > 0) {
            tree.setFocus();
        }
        // The cancel button is relabelled because cancelPressed either aborts pending connects or
        // closes the dialog.
        getButton(IDialogConstants.CANCEL_ID).setText("Close");
        restoreColumnWidths();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Returns without a listener if the shell does not exist yet, so this relies on the shell
        // being created before the dialog area.
        attachShellListener();
        contentArea = (Composite) super.createDialogArea(parent);
        // The 700 by 300 hint sets the preferred size of the content area, and grab lets it fill
        // the dialog on resize.
        contentArea.setLayoutData(
                LayoutDataBuilder.create()
                    .grab(true, true)
                    .hint(700, 300)
                    .build());

        contentArea.setLayout(LayoutBuilder.create().margins(0, 0).spacing(0, 0).build());

        toolBarHolder =
                new Composite(contentArea, SWT.NONE);
        toolBarHolder.setLayout(
                LayoutBuilder.create().margins(0, 0)
                    .margins(10, 1, 8, 0)
                    .columns(1)
                    .build());
        toolBarHolder.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true,false).build());

        // The toolbar is created before the tree so it sits above it in the single-column layout
        // of contentArea.
        createToolBar();
        addToolItems(toolBar);

        connectionTree = createTreeView(contentArea);
        connectionTree.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).build());
        connectionTree.getFilterBar().setToolTipText("Filter connections by name or by server.");
        // Items supplied before the area was built are applied here; setConnectionsWithSelection
        // only stores them while connectionTree is null.
        if (connections != null) {
            connectionTree.setItems(connections);
        }

        Tree tree = connectionTree.getTree();
        // Every change to the filter text re-evaluates button states, because filtering can change
        // which rows are selected.
        connectionTree.getFilterBar().setChangeListener(() -> {
            updateButtonStates(tree.getSelectionCount() >= 0);
        });

        Color highlightColor =
                Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);

        // Any row matched by at least one filter action is drawn dark gray; other rows keep the
        // color the tree offers.
        connectionTree.setColorProvider((item, color) -> {
            if (item instanceof ConnectionItem) {
                ConnectionItem conn = (ConnectionItem) item;
                if (filters != null && filters.stream().anyMatch(filter -> filter.matches(conn))) {
                    return highlightColor;
                }
            }
            return color;
        });
        // The first matching filter in list order supplies the tooltip; rows with no match, or
        // rows that are not ConnectionItem, get none.
        connectionTree.setTooltipProvider(item -> {
            if (item instanceof ConnectionItem) {
                ConnectionItem c = (ConnectionItem) item;
                if (filters != null) {
                    for (ConnectionAction action : filters) {
                        if (action.matches(c)) {
                            return action.getTooltip(c);
                        }
                    }
                }
            }
            return null;
        });

        tree.addSelectionListener(new TreeSelectionAdapter(this, tree));
        tree.addMouseListener(new OpenOnDoubleClickListener(this));
        registerTreeShortcuts();

        TreeViewer viewer = connectionTree.getViewer();
        // Drag and drop both use plain text transfer and allow only move operations, so items can
        // be reparented within the tree but not copied.
        Transfer[] dragTypes = new Transfer[] { TextTransfer.getInstance() };
        viewer.addDragSupport(DND.DROP_MOVE, dragTypes, createDragSourceListener());
        viewer.addDropSupport(DND.DROP_MOVE, dragTypes, createDropTargetListener());

        // The menu starts empty and is handed to ContextMenuShownListener with this dialog;
        // populateMenu disposes old items first, so it can rebuild the menu on every show.
        final Menu menu = new Menu(tree);
        tree.setMenu(menu);
        menu.addMenuListener(new ContextMenuShownListener(this, menu));

        // Selecting the initial connection goes through WidgetUtils.runIfAlive on parent, and
        // selectItems also refreshes button states for it.
        WidgetUtils.runIfAlive(parent, () -> {
            if (initialConnection != null) {
                selectItems(Collections.singletonList(initialConnection));
            }
        });
        return contentArea;
    }

    /**
     * The default shortcut connects the selection, the remove shortcut passes every selected item
     * to the manager for deletion, and two shortcuts expand or collapse the whole viewer. The
     * registry is bound to the tree widget.
     */
    private void registerTreeShortcuts() {
        ShortcutRegistry registry = new ShortcutRegistry();
        TreeViewer viewer = connectionTree.getViewer();
        Tree tree = connectionTree.getTree();
        registry.bind(ShortcutHints.getDefault()).then(this::connectSelected);
        registry.bind(Action2.GENERAL_REMOVE_ITEM).then(this::removeSelectedItems);
        registry.bind(Action2.GENERAL_EXPAND_ALL).then(() -> viewer.expandAll());
        registry.bind(Action2.GENERAL_COLLAPSE_ALL).then(viewer::collapseAll);
        ShortcutBinder.bind(tree, registry);
    }

    /**
     * Also called by rebuildToolBar on Linux after the old toolbar is disposed. trackRebuild lets
     * the toolbar's view menu trigger a rebuild.
     */
    private void createToolBar() {
        toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(toolBarHolder);
        toolBar.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).build());
        trackRebuild(toolBar);
    }

    /**
     * Items are added in a fixed order with mnemonic labels only when IconSettings shows labels.
     * Edit, Delete and Duplicate start disabled and Import and Export enabled until
     * updateButtonStates runs. Wider separators split the groups: 25 pixels on Mac and 30
     * elsewhere.
     */
    private void addToolItems(ToolBar toolBar) {
        newConnectionItem = new ToolItem(toolBar, SWT.PUSH);
        if (IconSettings.isLabelsShown()) {
            newConnectionItem.setText("&New Connection");
        }
        newConnectionItem.setImage(GlobalToolbarManager.getIcon(IconName.ConnectionManagerNewConnection));
        // Tags the button with an id string under a fixed data key; only New Connection and New
        // Folder get such a tag.
        newConnectionItem.setData("@@_3T_COMPONENT_ID_@@", "NEW_CONNECTION_BUTTON");
        final NewItemMenuItemListener newConnectionListener = new NewItemMenuItemListener(this);
        newConnectionItem.addSelectionListener(newConnectionListener);
        addSeparator(toolBar);

        newFolderItem = new ToolItem(toolBar, SWT.PUSH);
        if (IconSettings.isLabelsShown()) {
            newFolderItem.setText("New Folder");
        }
        newFolderItem.setImage(GlobalToolbarManager.getIcon(IconName.ConnectionManagerNewGroup));
        newFolderItem.setData("@@_3T_COMPONENT_ID_@@", "NEW_CONNECTION_GROUP_BUTTON");
        newFolderItem.addSelectionListener(new AddFolderListener(this));
        // Each separator's control also gets the rebuild menu, so right-clicking between items
        // reaches it too.
        Control sep =
                WidgetUtils.createSeparatorItem(toolBar, Platform.isMac() ? 25 : 30, false).getControl();
        trackRebuild(sep);

        editItem = new ToolItem(toolBar, SWT.PUSH);
        if (IconSettings.isLabelsShown()) {
            editItem.setText("&Edit");
        }
        WidgetUtils.setEnabled(editItem,
                false);
        editItem.setImage(GlobalToolbarManager.getIcon(IconName.ConnectionManagerEdit));
        editItem.addSelectionListener(new DeleteMenuItemListener(this));
        addSeparator(toolBar);

        deleteItem = new ToolItem(toolBar, SWT.PUSH);
        if (IconSettings.isLabelsShown()) {
            deleteItem.setText("&Delete");
        }
        WidgetUtils.setEnabled(deleteItem,
                false);
        deleteItem.setImage(GlobalToolbarManager.getIcon(IconName.ConnectionManagerDelete));
        deleteItem.addSelectionListener(new CutMenuItemListener(this));
        addSeparator(toolBar);

        duplicateItem = new ToolItem(toolBar, SWT.PUSH);
        if (IconSettings.isLabelsShown()) {
            duplicateItem.setText("&Duplicate");
        }
        WidgetUtils.setEnabled(duplicateItem,
                false);
        duplicateItem.setImage(GlobalToolbarManager.getIcon(IconName.ConnectionManagerClone));
        duplicateItem.addSelectionListener(new CopyMenuItemListener(this));

        sep =
                WidgetUtils.createSeparatorItem(toolBar, Platform.isMac() ? 25 : 30, false).getControl();
        trackRebuild(sep);

        importItem = new ToolItem(toolBar, SWT.PUSH);
        if (IconSettings.isLabelsShown()) {
            importItem.setText("&Import");
        }
        WidgetUtils.setEnabled(importItem, true);
        importItem.setImage(GlobalToolbarManager.getIcon(IconName.ConnectionManagerImportConnection));
        importItem.addSelectionListener(new SelectedNodeRefreshListener(this));
        addSeparator(toolBar);

        exportItem = new ToolItem(toolBar, SWT.PUSH);
        if (IconSettings.isLabelsShown()) {
            exportItem.setText("E&xport");
        }
        WidgetUtils.setEnabled(exportItem, true);
        exportItem.setImage(GlobalToolbarManager.getIcon(IconName.ConnectionManagerExportConnection));
        exportItem.addSelectionListener(new MapReduceSelectionListener(this));
        addSeparator(toolBar);

        toUriItem = new ToolItem(toolBar, SWT.PUSH);
        if (IconSettings.isLabelsShown()) {
            toUriItem.setText("To &URI");
        }
        toUriItem.setImage(GlobalToolbarManager.getIcon(IconName.ConnectionManagerExportToUri));
        toUriItem.addSelectionListener(new ValueSearchSelectionListener(this));
    }

    /**
     * Redraw is suspended on the parent while items are cleared and re-added, which avoids visible
     * intermediate states. On Linux the toolbar is disposed and recreated and its height updated,
     * instead of only being cleared.
     */
    private void rebuildToolBar() {
        toolBar.getParent().setRedraw(false);
        GlobalToolbarManager.clearItems(toolBar);
        if (Platform.isLinux()) {
            toolBar.dispose();
            createToolBar();
            GlobalToolbarManager.updateHeight(toolBar);
        }
        addToolItems(toolBar);
        // Re-selecting the current selection runs updateButtonStates, so the newly created items
        // get the correct enablement instead of their creation defaults.
        selectItems(getSelectedConnections());
        toolBar.getParent().setRedraw(true);
        toolBar.getParent().layout(true, true);
        toolBar.getParent().redraw();
        contentArea.layout(true, true);
        contentArea.redraw();
    }

    /**
     * Attaches the view menu with rebuildToolBar as its callback; it is applied to the toolbar and
     * every separator control.
     */
    private void trackRebuild(Control ctrl) {
        GlobalToolbarManager.attachViewMenu(ctrl, false, this::rebuildToolBar);
    }

    protected ConnectionTreeView createTreeView(Composite parent) {
        return new ConnectionTreeView(parent);
    }

    /**
     * Width 8 on Windows and on Linux without icons, 6 on Mac. Linux with icons gets no separator
     * at all.
     */
    private void addSeparator(ToolBar toolBar) {
        if (Platform.isWindows() || (Platform.isLinux() && IconSettings.isNoIcons())) {
            Control sep =
                    WidgetUtils.createSeparatorItem(toolBar, 8, false).getControl();
            trackRebuild(sep);
        } else if (Platform.isMac()) {
            Control sep =
                    WidgetUtils.createSeparatorItem(toolBar, 6, false).getControl();
            trackRebuild(sep);
        }
    }

    boolean active = true;

    private void attachShellListener() {
        final Shell curShell = getShell();
        if (curShell == null) return;

        curShell.addShellListener(new ShellActivationListener(this, curShell));
    }

    /**
     * True only for instances of the DerivedConnectionManager subclass.
     */
    final boolean isDerivedWindow() {
        return this instanceof DerivedConnectionManager;
    }

    /**
     * Existing items are disposed first, so each call rebuilds the menu instead of appending. The
     * order is: Connect as the default item, Edit, Delete, Duplicate, To URI, Export, then an
     * optional color picker. Enablement follows the same rules as the toolbar, and Connect also
     * requires actionsEnabled.
     */
    protected void populateMenu(Menu menu) {
        MenuItem[] children = menu.getItems();
        for (MenuItem child : children) {
            child.dispose();
        }
        ConnectionPermissions cp = new ConnectionPermissions(this, true);
        MenuItem connectItem = new MenuItem(menu, SWT.PUSH);
        MenuUtils.appendSeparator(menu);
        MenuItem editItem = new MenuItem(menu, SWT.PUSH);
        MenuItem deleteItem = new MenuItem(menu, SWT.PUSH);
        MenuItem duplicateItem = new MenuItem(menu, SWT.PUSH);
        connectItem.setText("&Connect");
        editItem.setText("&Edit...");
        deleteItem.setText("&Delete...    ");
        duplicateItem.setText("&Duplicate...");

        connectItem.setImage(IconLoader.load(IconName.Connect));
        editItem.setImage(IconLoader.load(IconName.DocumentEdit));
        deleteItem.setImage(IconLoader.load(IconName.Delete));
        duplicateItem.setImage(IconLoader.load(IconName.Duplicate));

        menu.setDefaultItem(connectItem);
        connectItem.addSelectionListener(new ExpandToolItemListener(this));
        editItem.addSelectionListener(new CollapseToolItemListener(this));
        deleteItem.addSelectionListener(new OpenToolItemListener(this));
        duplicateItem.addSelectionListener(new DeleteToolItemListener(this));
        MenuUtils.appendSeparator(menu);
        AcceleratorMenuItem cutItem = new AcceleratorMenuItem(menu, SWT.PUSH);
        AcceleratorMenuItem copyItem = new AcceleratorMenuItem(menu, SWT.PUSH);
        cutItem.setText("&To URI...");
        cutItem.initialize();
        copyItem.setText("&Export...");
        copyItem.initialize();
        cutItem.addSelectionListener(new CutToolItemListener(this));
        copyItem.addSelectionListener(new CopyToolItemListener(this));
        WidgetUtils.setEnabled(cutItem, cp.canEdit && !cp.locked);
        // Export needs canDelete and, when team sharing is on, an unshared selection; with the
        // flag off, sharing is ignored.
        WidgetUtils.setEnabled(copyItem, cp.canDelete && (!FeatureFlags.TEAM_SHARING.isEnabled() || !cp.sharedWithTeam));
        ConnectionItem selectedConnection = getSelectedConnection();

        // The color picker is added only when the coloring feature is available and something is
        // selected.
        if (AppInfo.hasFeature(Feature.CONNECTION_COLORING) && selectedConnection != null) {
            MenuUtils.appendSeparator(menu);
            // The feature is checked again when a color is picked. The color goes to the item
            // selected when the menu was built, then this tree, the main window tree and its tabs
            // are refreshed. The current color is read lazily from that item's appearance.
            MenuItem colorItem = Images.colorPicker(menu, color -> {
                if (!AppInfo.checkFeature(menu.getShell(), Feature.CONNECTION_COLORING)) return;

                ConnectionManagerBase manager = this.getManager();
                manager.setColor(selectedConnection, color);

                connectionTree.refreshTree();

                AppWindow appWindow = AppWindow.getInstance();
                appWindow.getConnectionTree().getTreeViewer().refresh();
                appWindow.refreshTabsFromModel();
            }, () -> selectedConnection.getAppearance().getColor());

            // Coloring needs only canEdit; a locked or team-shared item can still be colored.
            WidgetUtils.setEnabled(colorItem, cp.canEdit);
        }

        boolean blockedByTeam = cp.sharedWithTeam && FeatureFlags.TEAM_SHARING.isEnabled();

        WidgetUtils.setEnabled(duplicateItem, cp.canEdit && !cp.locked && !blockedByTeam);
        WidgetUtils.setEnabled(deleteItem, cp.canDelete && !blockedByTeam);
        WidgetUtils.setEnabled(editItem, cp.canEdit && !blockedByTeam);

        WidgetUtils.setEnabled(connectItem, cp.canEdit && !cp.locked && areActionsEnabled());
    }

    /**
     * Adds items only for an expandable or container selection. A toggle and an optional recursive
     * variant appear for a single selection only; container items also get expand and collapse of
     * all folders, regardless of how many rows are selected.
     */
    protected void addTreeNodeMenuItems(Menu menu) {
        final ConnectionItem item = getSelectedConnection();
        if (item != null && (item.isExpandable() || item.isContainer())) {
            MenuUtils.appendSeparator(menu);

            final TreeViewer viewer = connectionTree.getViewer();
            final boolean multiSelect = connectionTree.getTree().getSelectionCount() > 1;
            if (!multiSelect) {
                final ITreeContentProvider cp = connectionTree.getContentProvider();
                // True when at least one direct child of the item has children of its own; only
                // then is the recursive item added.
                final boolean allLeafs = Arrays
                        .stream(cp.getChildren(item))
                        .anyMatch(cp::hasChildren);
                // The expanded state is captured when the menu is built, so the toggle sets the
                // opposite of the state seen when the menu opened.
                final boolean expanded = viewer.getExpandedState(item);
                final AcceleratorMenuItem expandMenuItem = new AcceleratorMenuItem(menu, SWT.NONE);
                expandMenuItem.setText(expanded ? "&Collapse" : "&Expand");
                expandMenuItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> viewer.setExpandedState(item, !expanded)));
                ShortcutHints.applyShortcut(expandMenuItem, expanded ? Action2.GENERAL_COLLAPSE : Action2.GENERAL_EXPAND);

                if (allLeafs) {
                    final AcceleratorMenuItem expandRecursivelyMenuItem = new AcceleratorMenuItem(menu, SWT.NONE);
                    expandRecursivelyMenuItem.setText(expanded ? "&Collapse recursively" : "&Expand recursively");
                    expandRecursivelyMenuItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                        // The recursive action calls TreeExpansion on the whole viewer; no item is
                        // passed.
                        if (expanded) {
                            TreeExpansion.collapse(viewer, true);
                        } else {
                            TreeExpansion.expand(viewer, true);
                        }
                    }));
                    ShortcutHints.applyShortcut(expandRecursivelyMenuItem,
                            expanded ? Action2.GENERAL_COLLAPSE_RECURSIVELY : Action2.GENERAL_EXPAND_RECURSIVELY);
                }
            }

            if (item.isContainer()) {
                final AcceleratorMenuItem expandAllItem = new AcceleratorMenuItem(menu, SWT.NONE);
                expandAllItem.setText("&Expand all folders");
                expandAllItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> viewer.expandAll()));
                ShortcutHints.applyShortcut(expandAllItem, Action2.GENERAL_EXPAND_ALL);

                final AcceleratorMenuItem collapseAllItem = new AcceleratorMenuItem(menu, SWT.NONE);
                collapseAllItem.setText("&Collapse all folders");
                collapseAllItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> viewer.collapseAll()));
                ShortcutHints.applyShortcut(collapseAllItem, Action2.GENERAL_COLLAPSE_ALL);
            }
        }
    }

    /**
     * Must be set before the dialog area is built for it to be selected there; refresh also reads
     * it.
     */
    public void setInitialConnection(ConnectionItem initialConnection) {
        this.initialConnection = initialConnection;
    }

    /**
     * Only the field changes; buttons and menu items pick up the new value on the next
     * updateButtonStates or menu rebuild.
     */
    public void setActionsEnabled(boolean enabled) {
        this.actionsEnabled = enabled;
    }

    public boolean areActionsEnabled() {
        return this.actionsEnabled;
    }

    /**
     * Requires connectionTree to exist, then recomputes button states for the new selection.
     */
    public void selectItems(Collection<ConnectionItem> items) {
        connectionTree.selectItems(items);
        updateButtonStates(true);
    }

    /**
     * Overridable hook; the task receives its callbacks, lock state and connection in connectTo
     * before it is submitted.
     */
    protected ConnectTask createConnectTask() {
        return new ConnectTask(getShell());
    }

    /**
     * A copy of the list is always stored, but the tree is filled only after the dialog area
     * exists. A null selection leaves the selection to the tree.
     */
    public void setConnectionsWithSelection(List<ConnectionItem> connections, ConnectionItem selection) {
        this.connections = new ArrayList<>(connections);
        if (connectionTree == null) {
            return;
        }
        populateTree(connections);

        if (selection != null) {
            connectionTree.selectItems(List.of(selection));
        }
        updateButtonStates(true);
    }

    public void setConnections(List<ConnectionItem> c) {
        setConnectionsWithSelection(c, null);
    }

    public Connection3 getConnection() {
        return this.connection;
    }

    /**
     * Returns the live list, so changes by the caller affect coloring, tooltips and connect
     * handling.
     */
    public List<ConnectionAction> getFilters() {
        return filters;
    }

    public void setFilters(List<ConnectionAction> filter) {
        this.filters = filter;
    }

    public void setConnectionLookup(Function<UUID, Connection3> connectionLookup) {
        this.connectionLookup = connectionLookup;
    }

    /**
     * Guards against a disposed shell because it is called from callbacks that may run after
     * close.
     */
    void setNewButtonEnabled(boolean enabled) {
        if (WidgetUtils.isDisposed(getShell())) return;

        WidgetUtils.setEnabled(newConnectionItem, enabled);
    }

    protected DragSourceListener createDragSourceListener() {
        return new TreeDragSourceListener(this);
    }

    /**
     * Needs connectionTree to exist, which holds because createDialogArea calls this after
     * building the tree.
     */
    protected DropTargetListener createDropTargetListener() {
        TreeViewer viewer = connectionTree.getViewer();
        return new TreeDropTarget(
                this,
                viewer);
    }

    /**
     * Linear scan that returns the first item whose id equals the argument, compared with
     * Objects.equals so null ids also match; returns null when none match.
     */
    protected ConnectionItem findConnectionById(UUID targetFolderId) {
        for (ConnectionItem connection : connections) {
            if (Objects.equals(targetFolderId, connection.getId()))
                return connection;
        }
        return null;
    }

    protected List getFolders() {
        return connections.stream().filter(ConnectionItem::isFolder).collect(Collectors.toList());
    }

    /**
     * Walks up through group ids and returns true when any ancestor, but not the item itself, has
     * the folder's id. Example: A in F1, F1 in F2; checking A against F2 finds F1, then F2, and
     * returns true. The walk ends with false when no parent is found.
     */
    protected boolean isDescendantOf(ConnectionItem connection, ConnectionItem disabledFolder) throws IllegalStateException {
        if (disabledFolder == null) return false;

        ConnectionItem traveler = connection;

        // Walk up the parent chain looking for the given folder.
        while (traveler != null) {
            ConnectionItem parentItem = findConnectionById(traveler.getGroupId());
            // An item whose group id points to itself would make the walk repeat forever, so it is
            // logged and rejected with an exception.
            if (parentItem == traveler) {
                Logger.error("Connection is its own parent: " + traveler.getId() + " " + traveler.getGroupId());
                throw new IllegalStateException("Connection is its own parent: " + traveler.getId() + " " + traveler.getGroupId());
            } else if (parentItem != null && Objects.equals(parentItem.getId(), disabledFolder.getId())) {
                return true;
            }
            traveler = parentItem;
        }
        return false;
    }

    /**
     * Picks the parent id for a new item: a selected folder's own id, a selected connection's
     * group id, or null with no selection. The manager creates the item from that id.
     */
    protected ConnectionItem getTargetConnection() {
        UUID parentId = null;
        ConnectionItem selectedConnection = getSelectedConnection();
        if (selectedConnection != null) {
            if (selectedConnection.isFolder()) {
                parentId = selectedConnection.getId();
            } else {
                parentId = selectedConnection.getGroupId();
            }
        }
        ConnectionManagerBase manager = getManager();
        return manager.createConnectionById(parentId);
    }

    /**
     * Passes every selected item, or an empty list when nothing is selected, to the manager in one
     * call.
     */
    protected void removeSelectedItems() {
        List<ConnectionItem> selectedObjects = getSelectedConnections();
        ConnectionManagerBase manager = getManager();
        manager.deleteConnections(selectedObjects);
    }

    /**
     * Does nothing unless exactly one item is selected.
     */
    protected void removeSingleConnection() {
        List<ConnectionItem> selectedObjects = getSelectedConnections();
        if (selectedObjects.size() != 1) return;

        ConnectionItem connection = selectedObjects.get(0);
        ConnectionManagerBase manager = getManager();
        manager.removeById(connection.getId());
    }

    /**
     * With no selection, the buttons are only refreshed to their disabled state. A selected folder
     * is renamed. Otherwise the connection is edited, and the main window is refreshed only if the
     * edit was saved.
     */
    protected void handleSelectionAction() {
        final ConnectionItem selection = getSelectedConnection();
        if (selection == null) {
            updateButtonStates(false);
            return;
        }       

        if (selection.isFolder()) {
            removeFromTree(selection);
        } else { 
            final ConnectionManagerBase manager = getManager();
            // The editor receives the current folder list. Only a true result, meaning the edit
            // was saved, refreshes the main window.
            final boolean preferencesSaved = manager.editConnection(selection.getId(), getFolders());
            if (preferencesSaved) {
                final AppWindow appWindow = AppWindow.getInstance();
                appWindow.getConnectionTree().getTreeViewer().refresh();
                appWindow.clearSelection();
                appWindow.refreshTabsFromModel();
            }
        }        
    }

    /**
     * Passes the whole list to the manager so it can check the folder against the other items.
     */
    private void removeFromTree(ConnectionItem selection) {
        ConnectionManagerBase manager = getManager();
        boolean removed = manager.renameFolder(selection, connections);
        // The tree is redrawn only when the manager reports that the folder was actually renamed.
        if (removed) {
            connectionTree.refreshTree();
        }
    }

    /**
     * getConnectableSelection returns null unless the selection is editable and unlocked. The
     * activity is logged only when a connect is actually attempted.
     */
    protected void connectSelected() {
        ConnectionItem selection = getConnectableSelection();
        if(selection != null) {
            ActivityLogger.INSTANCE.logOpenedConnectionFromConnectionManagerList();
            connectTo(selection);
        }
    }

    /**
     * Buttons are disabled for the whole attempt. A matching filter action takes over and
     * re-enables them at once. Otherwise a handle from the lookup is used, or a new task is
     * submitted to the manager. Exceptions are logged, and because the Future stays null, the
     * buttons are restored at the end.
     */
    protected void connectTo(ConnectionItem selection) {
        if (!areActionsEnabled()) return;

        updateButtonStates(false);
        setNewButtonEnabled(false);

        Future<Connection3> future = null;

        try {
            if (tryHandleByFilter("connect-connection", selection)) {
                updateButtonStates(true);
                setNewButtonEnabled(true);
                return;
            }

            Connection3 lookup = lookupConnection(selection);
            if (lookup != null) {
                // An already completed Future, so the waiting thread gets the handle without
                // blocking.
                future = ConcurrentUtils.constantFuture(lookup);
            } else {
                ConnectTask connectTask = createConnectTask();
                connectTask.setResetCallback(() -> this.getManager().reset());
                // The callback can fire after the dialog is closed, hence the disposed check
                // before touching buttons.
                connectTask.setCompletionCallback(() -> {
                    if (!WidgetUtils.isDisposed(getShell())) {
                        updateButtonStates(true);
                        setNewButtonEnabled(true);
                    }
                });

                if (selection instanceof ConnectionConfig) {
                    ConnectionConfig config = (ConnectionConfig) selection;
                    // Locked only when the feature is available and the config is read-only.
                    // Example: a read-only config without the feature connects unlocked.
                    boolean lock = AppInfo.hasFeature(Feature.READ_ONLY_LOCK) && config.isReadOnly();

                    connectTask.setLocked(LockState.of(lock));
                }

                connectTask.setConnection(selection);
                future = this.getManager()
                        .submitConnect(selection, ConnectionSource.CONNECT, connectTask);
            }
        } catch (Exception e) {
            Logger.error(e, "Unexpected Exception while attempting to connect.");
        }

        if (future != null) {
            final Future<Connection3> resultFuture = future;

            // get() blocks, so it runs on its own thread to keep the UI responsive. The result is
            // handed back through asyncExec because SWT widgets may only be touched on the UI
            // thread.
            new NamedThread(() -> {
                try {
                    connection = resultFuture.get();
                    Display.getDefault().asyncExec(() -> {
                        // A non-null connection closes the dialog with OK, so the caller reads it
                        // from getConnection. A null result keeps the dialog open with buttons
                        // restored.
                        if (connection != null) {
                            setReturnCode(OK);
                            close();
                        } else {
                            updateButtonStates(true);
                            setNewButtonEnabled(true);
                        }
                    });

                } catch (InterruptedException | ExecutionException e) {
                    Logger.error(e);
                }
            }, "ConnectionManagerWindow::beginConnect.getConnection").start();
        } else {
            updateButtonStates(true);
            setNewButtonEnabled(true);
        }
    }

    /**
     * Returns null when no lookup is set or when the lookup has no handle for the id.
     */
    private Connection3 lookupConnection(ConnectionItem conn) {
        Connection3 handle = null;
        if (connectionLookup != null) {
            handle = connectionLookup.apply(conn.getId());
        }
        return handle;
    }

    /**
     * OK starts a connect instead of closing; the dialog closes later from connectTo once a
     * connection exists.
     */
    @Override
    protected void okPressed() {
        connectSelected();
    }

    /**
     * Key under which expanded folder ids are stored by close and read back by refresh.
     */
    protected abstract String getSettingsKey();

    /**
     * Expanded ids and column widths are saved before super.close disposes the widgets they are
     * read from. Requires connectionTree to exist.
     */
    @Override
    public boolean close() {
        final Set<UUID> expandedItems = connectionTree.getExpandedItems();
        AppSettings.getInstance().getStore().saveConnectionKeys(getSettingsKey(), expandedItems);
        saveColumnWidths();
        return super.close();
    }

    @Override
    protected void cancelPressed() {
        Logger.debug("Cancel pressed. manager is connection: {0}",
                getManager().hasPendingTasks());
        // While connects are pending, Cancel aborts them through reset and keeps the dialog open
        // with buttons restored. Otherwise it closes normally.
        if (getManager().hasPendingTasks()) {
            getManager().reset();
            updateButtonStates(true);
            setNewButtonEnabled(true);
        } else {
            super.cancelPressed();
        }
    }

    /**
     * Selected folders contribute their descendants from the full list. The LinkedHashMap keyed by
     * id removes duplicates and keeps first-seen order. Example: selecting folder F (holding A and
     * B) plus A exports A and B once each.
     */
    protected void exportSelected() {
        List<ConnectionItem> selected = getSelectedConnections();
        final Map<UUID, ConnectionItem> toExport = new LinkedHashMap<>();
        selected.forEach(sel -> {
            if (sel.isFolder()) {
                final List<ConnectionItem> descendants = ConnectionItem.collectDescendants(sel, connections);
                for (ConnectionItem dConn : descendants) {
                    if (!toExport.containsKey(dConn.getId())) {
                        toExport.put(dConn.getId(), dConn);
                    }
                }
            } else {
                if (!toExport.containsKey(sel.getId())) {
                    toExport.put(sel.getId(), sel);
                }
            }
        });

        final PageResult pageResult =
                new PageResult(getShell(), getManager());
        pageResult.setItems(toExport.values());
        pageResult.open();
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    protected void onPreferencesLoaded(int logSize, Map<String, Object> well) {}

    /**
     * The import dialog's parent is the folder itself, the group of a selected connection (null if
     * that group is not in the list), or null when root is null.
     */
    protected void openConnectionEditor(ConnectionItem root) {
        ConnectionItem parentConn = null;
        if (root != null) {
            if (root.isFolder()) {
                parentConn = root;
            } else {
                parentConn = findConnectionById(root.getGroupId());
            }
        }
        new ConnectionImportDialog(getShell(), getManager(), parentConn).open();
    }

    /**
     * Opens the URI dialog only when exactly one item is selected; otherwise nothing happens.
     */
    protected void openUriExport() {
        List<ConnectionItem> cs = getSelectedConnections();
        if (cs.size() == 1) {
            UriDialog win = new UriDialog(getShell(), false);
            win.setConnection(cs.get(0));
            win.setManager(getManager());
            win.setTitle("Export URI");
            win.open();
        }
    }

    /**
     * Called fresh on each use, so subclasses decide whether the same manager is returned each
     * time.
     */
    protected abstract ConnectionManagerBase getManager();

    /**
     * The first filter whose match succeeds performs its action with this shell and ends the
     * search, so later filters are never consulted.
     */
    protected boolean tryHandleByFilter(String context, ConnectionItem selection) {
        if (filters == null) return false;
        for (ConnectionAction filter : filters) {
            if (filter.matches(selection)) {
                filter.perform(getShell(), selection);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list, empty when nothing is selected. Every selected element is cast to
     * ConnectionItem, so any other type fails with ClassCastException.
     */
    protected final List<ConnectionItem> getSelectedConnections() {
        return (List<ConnectionItem>) ((IStructuredSelection) connectionTree.getViewer().getStructuredSelection())
                .toList().stream().map(obj -> (ConnectionItem) obj).collect(Collectors.toList());

    }

    /**
     * Before the tree exists, the initial connection stands in for the selection. Afterwards, the
     * first element of a multi-selection is returned, or null when nothing is selected.
     */
    final ConnectionItem getSelectedConnection() {
        if (connectionTree == null) {
            return initialConnection;
        }
        IStructuredSelection selection =
                (IStructuredSelection) connectionTree.getViewer().getStructuredSelection();
        return (ConnectionItem) selection.getFirstElement();
    }

    protected final ConnectionItem getConnectableSelection() {
        ConnectionPermissions cp = new ConnectionPermissions(this, true);
        // The selection counts as connectable only when it is editable and not locked; otherwise
        // the result is null.
        return cp.canEdit && !cp.locked ? getSelectedConnection() : null;
    }

    /**
     * Import needs canDelete and no import restriction.
     */
    protected boolean canImport() {
        ConnectionPermissions cp = new ConnectionPermissions(this, true);
        return cp.canDelete && !cp.importRestricted;
    }

    /**
     * Widths are keyed by column header text, so two columns with the same text share one entry
     * and the later one wins. Settings are saved right away.
     */
    private void saveColumnWidths() {
        Tree tree = connectionTree.getTree();
        if (WidgetUtils.isDisposed(tree)) return;

        Map<String, Integer> widths = new HashMap<>();
        for (TreeColumn col : tree.getColumns()) {
            widths.put(col.getText(), col.getWidth());
        }

        AppSettings prefs = AppSettings.getInstance();
        saveSettings(widths, prefs);
        prefs.save();
    }

    /**
     * Returns early when nothing is stored. Columns whose header text has no stored width keep
     * their current width.
     */
    private void restoreColumnWidths() {
        AppSettings prefs = AppSettings.getInstance();
        Map<String, Integer> map = loadSettings(prefs);
        if (map.isEmpty()) return;

        if (WidgetUtils.isDisposed(connectionTree.getTree())) return;

        for (TreeColumn col : connectionTree.getTree().getColumns()) {
            Integer width = map.get(col.getText());
            if (width != null) col.setWidth(width);
        }
    }

    public void refreshTree() {
        connectionTree.refreshTree();
    }

    /**
     * Subclasses choose where in the settings the widths live. loadSettings must not return null,
     * because restoreColumnWidths calls isEmpty on the result.
     */
    protected abstract void saveSettings(Map<String, Integer> map, AppSettings prefs);
    protected abstract Map<String, Integer> loadSettings(AppSettings prefs);
}
