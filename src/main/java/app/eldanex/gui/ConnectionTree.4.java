package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.TextUtils2;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.security.principal.PrincipalType;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.state.CopyOperation;
import t3.utils.opentree.BaseTreeView;
import t3.utils.opentree.FunctionItem;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.IndexGroupNode;
import t3.utils.opentree.ReplicaMemberNode;
import t3.utils.opentree.RoleItem;
import t3.utils.opentree.UserItem;
import t3.utils.opentree.folders.BucketsFolder;
import t3.utils.opentree.folders.CollectionsFolder;
import t3.utils.opentree.folders.GroupNode;
import t3.utils.opentree.folders.FunctionsFolder;
import t3.utils.opentree.folders.SystemCollectionsFolder;
import t3.utils.opentree.folders.UsersNode;
import t3.utils.opentree.folders.ViewsFolder;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingKey;

/**
 * Each buildXState method turns the current selection into a DisplayOptions, and the matching
 * fillXMenu method appends only the items whose flags are set. Items appear in call order.
 * Builders return an all-false state for an empty selection, or when nothing in it is of the
 * expected node type.
 */
public final class ConnectionTree extends BaseTreeView implements CopyOperation {

    private static final String REFRESH = "Refres&h Selected Item";
    private static final String OPEN_INTELLI_SHELL = "Open Inte&lliShell";

    /**
     * This holds what was last copied from the tree, not the current selection. Its has... queries
     * decide which paste items each builder offers.
     */
    private TreeSelectionModel clipboard = new TreeSelectionModel();
    /**
     * The setting is read once, when the tree is built. Later changes to it do not affect the
     * Compare item of this instance.
     */
    private final String edition = AppSettings.getInstance().get(SettingKey.GlobalToolbar);

    /**
     * These flags come from getConnectionsMenuState, not from one of the build methods below. Each
     * optional group ends with its own separator, so a hidden group adds no blank line.
     */
    private void fillDatabaseMenu(Menu parentMenu) {

        DisplayOptions state = getConnectionsMenuState();

        if (state.showServerInfo) {
            //Server Info
            addServerInfoMenu(parentMenu);
        }
        if (state.showCurrentOperations) {
            //Current Operations
            addCurrentOperationsItem(parentMenu, true);
            MenuUtils.appendSeparator(parentMenu);
        }
        if (state.showIntelliShell) {
            //Open IntelliShell
            addIntelliShellItem(parentMenu, OPEN_INTELLI_SHELL);
        }

        if (state.showValueSearch) {
            addValueSearchItem(parentMenu);
            MenuUtils.appendSeparator(parentMenu);
        }

        if (state.showPasteDatabases) {
            //Paste Databases
            addPasteDatabasesItem(parentMenu);
            MenuUtils.appendSeparator(parentMenu);
        }

        //Add Database
        if (state.showAdd) {
            addAddDatabaseItem(parentMenu);
            MenuUtils.appendSeparator(parentMenu);
        }

        //Item Menu
        if (state.showItemActions) {
            addItemActionsMenu(parentMenu, state);

        }
        if (state.showExportUri) {
            addExportUriItem(parentMenu);
        }

        // One separator closes the item actions and export URI group whenever either part showed,
        // so the two never produce a double separator.
        if (state.showItemActions || state.showExportUri) {
            MenuUtils.appendSeparator(parentMenu);
        }

        //Paste collections
        if (state.showPaste) {
            AcceleratorMenuItem item2 = new AcceleratorMenuItem(parentMenu, SWT.NONE);
            item2.initialize();
            // The flag passed is true while the clipboard holds fewer than two collections (0 or
            // 1) and false from two on. For example, 1 copied collection and 3 copied collections
            // give different noun forms in the label.
            item2.setText("&Paste " + TextUtils2.pluralize("collection", clipboard.collections.size() < 2));
            ShortcutHints.applyShortcut(item2, Action2.MAIN_MENU_DATABASE_PASTE_COLLECTIONS);
            item2.addSelectionListener(new NmSelectionListener(this));
        }

        if (state.showImport) {
            //Import Collections
            addActionItem(parentMenu, "&Import...", true);
        }

        if (state.showExport) {
            //Export Collections
            addPlainItem(parentMenu, "&Export...");
        }

        if (state.showImport || state.showExport) {
            MenuUtils.appendSeparator(parentMenu);
        }

        // The two booleans are the reverse of those passed from fillCollectionMenu. The order of
        // the pair matters.
        addSqlMigrationMenu(parentMenu, state, false, true);

        //Refresh
        if (state.showRefresh) {
            addRefreshItem(parentMenu);
        }
    }

    /**
     * This builds the menu state for CollectionsFolder selections. Most flags need exactly one
     * such node and no other node type in the selection; mixing types sets selectionOK false.
     * Export depends only on isExportAllowed once any matching node is selected, so two folders
     * selected can still show Export. Copy also needs the folder's children loaded and at least
     * one child. An unexpanded folder therefore never offers Copy.
     */
    public DisplayOptions buildDatabaseState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<CollectionsFolder> itemList = new ArrayList<>();
        boolean selectionOK = true;
        for (Object node : nodeList) {
            if (node instanceof CollectionsFolder) {
                itemList.add((CollectionsFolder) node);
            } else {
                selectionOK = false;
            }
        }

        // The selection held no node of this type, so every flag stays false.
        if (itemList.isEmpty()) {
            return state;
        }

        //Add Collection - single valid node selected
        state.showAdd = (itemList.size() == 1) && selectionOK;

        //Open IntelliShell - single valid node selected
        state.showIntelliShell = (itemList.size() == 1) && selectionOK;

        //Properties - single valid node selected
        state.showProperties = (itemList.size() == 1) && selectionOK;

        //Copy
        state.showCopy = (itemList.size() == 1) && selectionOK &&
                itemList.get(0).isLoaded() &&
                itemList.get(0).getChildCount() > 0;

        //Paste Collections - single valid node selected and within buffer
        state.showPaste = (itemList.size() == 1) && selectionOK && clipboard.hasCollections();

        //Refresh
        state.showRefreshSelected = (itemList.size() == 1) && selectionOK;

        //Export Collections
        state.showExport = isExportAllowed();

        //Import Collections
        state.showImport = (itemList.size() == 1) && selectionOK;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    /**
     * The flags come from buildDatabaseState. Each of the last three groups puts its separator
     * before itself, so a separator appears only when its group does.
     */
    private void fillCollectionMenu(Menu parentMenu) {

        DisplayOptions state = buildDatabaseState();

        //Add Collection
        if (state.showAdd) {
            addTextItem(parentMenu, "&Add Collection...", true);
        }

        //Copy
        if (state.showCopy) {
            addCopyCollectionsItem(parentMenu);
        }

        //Paste Collections
        if (state.showPaste) {
            addPasteCollectionsItem(parentMenu);
        }

        //Export
        if (state.showExport) {
            addPlainItem(parentMenu, "&Export Collections...");
        }

        //Import Collections
        if (state.showImport) {
            addActionItem(parentMenu, "&Import Collections...", true);
        }

        addSqlMigrationMenu(parentMenu, state, true, false);

        //IntelliShell
        if (state.showIntelliShell) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addIntelliShellItem(parentMenu, OPEN_INTELLI_SHELL);
        }

        //Server Info
        if (state.showServerInfo) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }

        //Refresh Selected Item
        if (state.showRefreshSelected) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addRefreshItem2(parentMenu);
        }
    }

    /**
     * This builds state for ViewsFolder selections, with the same single-node and same-type
     * rules as the collections folder. Paste depends on clipboard.hasViews, and Copy needs loaded,
     * non-empty children.
     */
    public DisplayOptions buildCollectionState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<ViewsFolder> itemList = new ArrayList<>();
        boolean selectionOK = true;
        for (Object node : nodeList) {
            if (node instanceof ViewsFolder) {
                itemList.add((ViewsFolder) node);
            } else {
                selectionOK = false;
            }
        }

        if (itemList.isEmpty()) {
            return state;
        }

        //Add View - single valid node selected
        state.showAddView = (itemList.size() == 1) && selectionOK;

        //IntelliShell - single valid node selected
        state.showIntelliShell = (itemList.size() == 1) && selectionOK;

        //Properties - single valid node selected
        state.showProperties = (itemList.size() == 1) && selectionOK;

        //Copy
        state.showCopy = (itemList.size() == 1) && selectionOK &&
                itemList.get(0).isLoaded() &&
                itemList.get(0).getChildCount() > 0;

        //Paste Views - single valid node selected and within buffer
        state.showPaste = (itemList.size() == 1) && selectionOK && clipboard.hasViews();

        //Refresh
        state.showRefreshSelected = (itemList.size() == 1) && selectionOK;

        //Export Views
        state.showExport = isExportAllowed();

        //Import Views
        state.showImport = (itemList.size() == 1) && selectionOK;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    /**
     * The flags come from buildCollectionState, which checks ViewsFolder selections.
     */
    private void fillViewMenu(Menu parentMenu) {

        DisplayOptions state = buildCollectionState();

        //Add View
        if (state.showAddView) {
            addNewViewItem(parentMenu, "&Add View...", true);
        }

        //Copy
        if (state.showCopy) {
            addCopyViewsItem(parentMenu);
        }

        //Paste
        if (state.showPaste) {
            addPasteCollectionsItem(parentMenu);
        }

        //Export
        if (state.showExport) {
            addPlainItem(parentMenu, "&Export Views...");
        }

        //Import Views
        if (state.showImport) {
            addActionItem(parentMenu, "&Import Views...", true);
        }

        //IntelliShell
        if (state.showIntelliShell) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addIntelliShellItem(parentMenu, OPEN_INTELLI_SHELL);
        }

        //Server Info
        if (state.showServerInfo) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }

        //Refresh Selected Item
        if (state.showRefreshSelected) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addRefreshItem2(parentMenu);
        }
    }


    /**
     * This builds state for BucketsFolder selections. It follows the same rules as the
     * collection folder, with Paste tied to clipboard.hasBuckets.
     */
    public DisplayOptions buildBucketState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<BucketsFolder> itemList = new ArrayList<>();
        boolean selectionOK = true;
        for (Object node : nodeList) {
            if (node instanceof BucketsFolder) {
                itemList.add((BucketsFolder) node);
            } else {
                selectionOK = false;
            }
        }

        if (itemList.isEmpty()) {
            return state;
        }

        //Add Bucket - single valid node selected
        state.showAdd = (itemList.size() == 1) && selectionOK;

        //Open IntelliShell - single valid node selected
        state.showIntelliShell = (itemList.size() == 1) && selectionOK;

        //Properties - single valid node selected
        state.showProperties = (itemList.size() == 1) && selectionOK;

        //Copy buckets
        state.showCopy = (itemList.size() == 1) && selectionOK &&
                itemList.get(0).isLoaded() &&
                itemList.get(0).getChildCount() > 0;

        //Paste Buckets - single valid node selected and within buffer
        state.showPaste = (itemList.size() == 1) && selectionOK && clipboard.hasBuckets();

        //Refresh
        state.showRefreshSelected = (itemList.size() == 1) && selectionOK;

        //Export Buckets
        state.showExport = isExportAllowed();

        //Import
        state.showImport = (itemList.size() == 1) && selectionOK;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    /**
     * The flags come from buildBucketState. Separators precede the IntelliShell, Server Info and
     * Refresh groups, so they appear only with them.
     */
    private void fillBucketMenu(Menu parentMenu) {

        DisplayOptions state = buildBucketState();

        //Add Bucket
        if (state.showAdd) {
            addAddBucketItem(parentMenu);
        }

        //Copy
        if (state.showCopy) {
            addCopyBucketItem(parentMenu);
        }

        //Paste
        if (state.showPaste) {
            addPasteCollectionsItem(parentMenu);
        }

        //Export
        if (state.showExport) {
            addPlainItem(parentMenu, "&Export Buckets...");
        }

        //IntelliShell
        if (state.showIntelliShell) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addIntelliShellItem(parentMenu, OPEN_INTELLI_SHELL);
        }

        //Server Info
        if (state.showServerInfo) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }

        //Refresh Selected Item
        if (state.showRefreshSelected) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addRefreshItem2(parentMenu);
        }
    }

    /**
     * This builds state for SystemCollectionsFolder selections. No Add or Copy flag is set here. Paste
     * needs exactly one node and copied system collections in the clipboard.
     */
    public DisplayOptions buildSimpleState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<SystemCollectionsFolder> itemList = new ArrayList<>();
        boolean selectionOK = true;
        for (Object node : nodeList) {
            if (node instanceof SystemCollectionsFolder) {
                itemList.add((SystemCollectionsFolder) node);
            } else {
                selectionOK = false;
            }
        }

        if (itemList.isEmpty()) {
            return state;
        }

        //Paste Collections - single selection
        state.showPaste = (itemList.size() == 1) && selectionOK && clipboard.hasSystemCollections();

        //Refresh Item
        state.showRefreshSelected = (itemList.size() == 1) && selectionOK;

        //Open IntelliShell - single valid node selected
        state.showIntelliShell = (itemList.size() == 1) && selectionOK;

        //Properties - single valid node selected
        state.showProperties = (itemList.size() == 1) && selectionOK;

        //Export Collections
        state.showExport = isExportAllowed();

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        //Import Collections
        state.showImport = state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    private void fillSimpleMenu(Menu parentMenu) {

        DisplayOptions state = buildSimpleState();

        //Paste Collections - single selection
        if (state.showPaste) {
            addPasteCollectionsItem(parentMenu);
        }

        //Export Collections
        if (state.showExport) {
            addPlainItem(parentMenu, "&Export Collections...");
        }

        //Import Collections
        if (state.showImport) {
            addActionItem(parentMenu, "&Import Collections...", true);
        }

        //IntelliShell
        if (state.showIntelliShell) {
            MenuUtils.appendSeparator(parentMenu);
            addIntelliShellItem(parentMenu, OPEN_INTELLI_SHELL);
        }

        //Server Info
        if (state.showServerInfo) {
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }

        //Refresh Selected Item
        if (state.showRefreshSelected) {
            MenuUtils.appendSeparator(parentMenu);
            addRefreshItem2(parentMenu);
        }
    }

    /**
     * This builds state for IndexNode selections. sameServer is judged over the whole selection,
     * including nodes of other types. Direct connection, IntelliShell and Edit need a single index
     * on one server, and Edit also needs it to be writable.
     */
    public DisplayOptions buildDocumentState() {

        DisplayOptions state = new DisplayOptions();

        List<IndexNode> itemList = new ArrayList<>();
        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        boolean sameServer = allSameConnection(nodeList);

        //Get list of items, and check if they are all the same type
        boolean selectionOK = true;

        for (Object node : nodeList) {
            if (node instanceof IndexNode) {
                itemList.add(((IndexNode) node));
            } else {
                selectionOK = false;
            }
        }
        if (itemList.isEmpty()) {
            return state;
        }
        //Direct connection and IntelliShell - single item, same server
        state.showDirectConnection = state.showIntelliShell = sameServer && selectionOK && (itemList.size() == 1);

        // This copies the combined Direct Connection and IntelliShell flag, so it must stay after
        // the line that sets that flag. Moving it earlier would always leave Properties false.
        state.showProperties = state.showDirectConnection;

        //Edit Index - single item, same server and can edit
        state.showEdit = sameServer && selectionOK && (itemList.size() == 1) && !itemList.get(0).isReadOnly();

        state.showHide = (itemList.size() == 1) && !itemList.get(0).isHidden();

        state.showDrop = sameServer && selectionOK;

        state.showItemActions = selectionOK;

        //Copy Index
        state.showCopy = selectionOK;

        state.multipleSelected = (itemList.size() > 1);

        // A single read-only index removes Drop and Copy for the whole selection. For example,
        // three indexes with one read-only still show item actions but neither Drop nor Copy. Both
        // flags are already false after the first match, so the loop stops there.
        for (IndexNode node : itemList) {
            if (node.isReadOnly()) {
                state.showDrop = false;
                state.showCopy = false;
                break;
            }
        }

        return state;
    }

    /**
     * Hide is added only together with Edit. The closing separator is always appended, even when
     * no item above it was shown.
     */
    private void fillDocumentMenu(Menu parentMenu) {

        DisplayOptions state = buildDocumentState();

        //Item actions
        if (state.showItemActions) {
            addItemActionsMenu(parentMenu, state);
        }

        //Copy Indexes
        if (state.showCopy) {
            addCopyIndexItem(parentMenu, state);
            MenuUtils.appendSeparator(parentMenu);
        }

        //Drop Indexes
        if (state.showDrop) {
            addDropIndexItem(parentMenu, state);
        }

        if (state.showEdit) {
            addEditIndexItem(parentMenu);
            addHideIndexItem(parentMenu, state);
        }

        MenuUtils.appendSeparator(parentMenu);
    }

    /**
     * Index folder state reads the raw selection and does not build a matching-node list. If any
     * non-IndexGroupNode is selected, every flag stays false. Paste needs at most one node, and
     * since an empty selection has already returned, that means exactly one. Paste also needs a
     * clipboard that holds indexes and nothing else. For example, indexes plus one collection in
     * the clipboard hide Paste.
     */
    public DisplayOptions buildIndexState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        boolean sameServer = allSameConnection(nodeList);

        //Check if they are all the same type
        boolean selectionOK = true;

        // There is no early return when no node matches. A selection with no index folders just
        // leaves selectionOK false, and that turns off every flag.
        for (Object node : nodeList) {
            if (!(node instanceof IndexGroupNode)) {
                selectionOK = false;
            }
        }

        //Index Commands
        state.showIndexCommands = sameServer && selectionOK;

        //Only indexes are in the clipboard
        boolean selectionElsewhereOK = !clipboard.hasDatabases() && !clipboard.hasBuckets() &&
                !clipboard.hasSystemCollections() && !clipboard.hasViews() &&
                !clipboard.hasCollections() && clipboard.hasIndexes();


        //Paste - at most one node selected
        state.showPaste = (nodeList.length <= 1) && selectionOK && selectionElsewhereOK;

        //Add Index
        state.showAddIndex = sameServer && selectionOK && (nodeList.length == 1);

        return state;
    }

    /**
     * Refresh sits under showIndexCommands, which allows several index folders on one connection.
     * Add Index needs exactly one.
     */
    private void fillIndexMenu(Menu parentMenu) {

        DisplayOptions state = buildIndexState();


        //Add Index
        if (state.showAddIndex) {
            addCustomItem(parentMenu, "Add Inde&x...");
        }

        if (state.showPaste) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addPasteCollectionsItem(parentMenu);
        }

        if (state.showIndexCommands) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addRefreshSelectedNodeItem(parentMenu);
        }
    }

    /**
     * Only a single ReplicaMemberNode turns anything on. Any multi-selection, or one node of
     * another type, returns the all-false state.
     */
    public DisplayOptions buildFunctionState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        if (nodeList.length > 1) {
            return state;
        }

        if (nodeList[0] instanceof ReplicaMemberNode) {
            //IntelliShell
            state.showIntelliShell = true;
            //Direct connection
            state.showDirectConnection = true;
            //Item actions
            state.showItemActions = true;
        }

        return state;
    }

    /**
     * The IntelliShell item becomes the menu default only when one was actually added, which is
     * why the null check is there.
     */
    private void fillFunctionMenu(Menu parentMenu) {

        DisplayOptions state = buildFunctionState();

        if (state.showIntelliShell) {
            MenuItem item2 = addIntelliShellItem(parentMenu, "Open Direct Inte&lliShell");
            if (item2 != null) {
                parentMenu.setDefaultItem(item2);
            }
        }

        if (state.showDirectConnection) {
            addOpenDirectConnectionItem(parentMenu);
            MenuUtils.appendSeparator(parentMenu);
        }

        if (state.showItemActions) {
            addItemActionsMenu(parentMenu, state);
            MenuUtils.appendSeparator(parentMenu);
        }
    }

    public DisplayOptions buildStoredFunctionState() {

        DisplayOptions state = new DisplayOptions();

        List<FunctionsFolder> itemList = new ArrayList<>();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }
        //Get list of items, and check if they are all the same type
        boolean selectionOK = true;

        for (Object node : nodeList) {

            if (node instanceof FunctionsFolder) {
                itemList.add(((FunctionsFolder) node));
            } else {
                selectionOK = false;
            }
        }
        if (itemList.isEmpty()) {
            return state;
        }

        //Add Function - single valid node selected
        state.showAdd = (itemList.size() == 1) && selectionOK;

        //Edit Stored Functions - single valid node selected
        state.showEditStoredFunctions = (itemList.size() == 1) && selectionOK;

        //Refresh
        state.showRefreshSelected = (itemList.size() == 1) && selectionOK;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    private void fillStoredFunctionMenu(Menu parentMenu) {

        DisplayOptions state = buildStoredFunctionState();

        //Edit Stored Functions
        if (state.showEditStoredFunctions) {
            addLabelledItem(parentMenu, "Edit Stored &Functions");
        }

        //Add Function
        if (state.showAdd) {
            addAddStoredFunctionItem(parentMenu);
        }

        //Server Info
        if (state.showServerInfo) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }

        //Refresh Selected Item
        if (state.showRefreshSelected) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addRefreshItem2(parentMenu);
        }
    }

    /**
     * This builds state for FunctionItem selections. Remove needs every selected node on the same
     * connection and in the same collection. Edit is allowed for several items at once, but Rename
     * needs exactly one.
     */
    public DisplayOptions buildUserState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<FunctionItem> itemList = new ArrayList<>();
        //Get list of items, and check if they are all the same type
        boolean selectionOK = true;

        for (Object node : nodeList) {
            if (node instanceof FunctionItem) {
                itemList.add((FunctionItem) node);
            } else {
                selectionOK = false;
            }
        }

        if (itemList.isEmpty()) {
            return state;
        }

        boolean sameServer = allSameConnection(nodeList) && allSameCollection(nodeList);

        //Multiple Selection
        state.multipleSelected = itemList.size() > 1;

        //Edit Stored Function
        state.showEdit = selectionOK;

        //Rename Stored Function - single valid function selected
        state.showRename = (itemList.size() == 1) && selectionOK;

        //Remove Stored Function
        state.showDrop = sameServer && selectionOK;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    /**
     * The Edit item gets Enter as its accelerator and becomes the default item, so it is what
     * activating a function node triggers.
     */
    private void fillUserMenu(Menu parentMenu) {

        DisplayOptions state = buildUserState();

        if (state.showEdit) {
            AcceleratorMenuItem item = addEditFunctionItem(parentMenu, state);
            item.setAccelerator(SWT.CR);
            parentMenu.setDefaultItem(item);
        }

        if (state.showRename) {
            addRenameFunctionItem(parentMenu);
        }

        if (state.showDrop) {
            addRemoveFunctionItem(parentMenu, state);
        }

        if (state.showServerInfo) {
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }
    }


    /**
     * This builds state for UsersNode selections. Every flag needs exactly one such node and
     * nothing else selected.
     */
    public DisplayOptions buildObjectState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<UsersNode> itemList = new ArrayList<>();
        //Get list of items, and check if they are all the same type
        boolean selectionOK = true;

        for (Object node : nodeList) {
            if (node instanceof UsersNode) {
                itemList.add((UsersNode) node);
            } else {
                selectionOK = false;
            }
        }
        if (itemList.isEmpty()) {
            return state;
        }

        //Add User - single valid node selected
        state.showAdd = (itemList.size() == 1) && selectionOK;

        //Manage Users - single valid node selected
        state.showUserManagement = (itemList.size() == 1) && selectionOK;

        //Refresh Selected Item - single valid node selected
        state.showRefreshSelected = (itemList.size() == 1) && selectionOK;

        //Server Info - single valid node selected
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    private void fillObjectMenu(Menu parentMenu) {

        DisplayOptions state = buildObjectState();

        //Manage Users
        if (state.showUserManagement) {
            addManageUsersItem(parentMenu);
        }

        //Add User
        if (state.showAdd) {
            addAddUserItem(parentMenu);
        }

        //Server Info
        if (state.showServerInfo) {
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }

        //Refresh Selected Item
        if (state.showRefreshSelected) {
            MenuUtils.appendSeparator(parentMenu);
            addRefreshItem2(parentMenu);
        }
    }

    /**
     * This builds state for UserItem selections. Because the list is non-empty at this point,
     * !multipleSelected means exactly one user. Show Users and Drop accept several users, but only
     * on one connection and in one collection.
     */
    public DisplayOptions buildSetState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<UserItem> itemList = new ArrayList<>();
        //Get list of items, and check if they are all the same type
        boolean selectionOK = true;

        for (Object node : nodeList) {
            if (node instanceof UserItem) {
                itemList.add((UserItem) node);
            } else {
                selectionOK = false;
            }
        }

        if (itemList.isEmpty()) {
            return state;
        }

        boolean sameServer = allSameConnection(nodeList) && allSameCollection(nodeList);

        //Multiple User Selection
        state.multipleSelected = itemList.size() > 1;

        //Show Users - single or multi-selection
        state.showUserManagement = sameServer && selectionOK;

        //Edit User - single selection
        state.showEdit = !state.multipleSelected && selectionOK;

        //Drop User - single or multi-selection
        state.showDrop = sameServer && selectionOK;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    /**
     * Show Users gets Enter as its accelerator and becomes the default item, but only when an item
     * was returned.
     */
    private void fillSetMenu(Menu parentMenu) {

        DisplayOptions state = buildSetState();

        if (state.showUserManagement) {
            AcceleratorMenuItem item = addShowUsersItem(parentMenu, state);
            if (item != null) {
                item.setAccelerator(SWT.CR);
                parentMenu.setDefaultItem(item);
            }
        }

        if (state.showEdit) {
            addEditUserItem(parentMenu);
        }

        if (state.showDrop) {
            addDropUserItem(parentMenu, state);
        }

        if (state.showServerInfo) {
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }
    }

    /**
     * This builds state for GroupNode selections. Every flag needs exactly one such node and
     * no other node type.
     */
    public DisplayOptions buildRoleState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<GroupNode> itemList = new ArrayList<>();
        //Get list of items, and check if they are all the same type
        boolean selectionOK = true;

        for (Object node : nodeList) {
            if (node instanceof GroupNode) {
                itemList.add((GroupNode) node);
            } else {
                selectionOK = false;
            }
        }
        if (itemList.isEmpty()) {
            return state;
        }

        //Add Role - single valid node selected
        state.showAdd = (itemList.size() == 1) && selectionOK;

        //Manage Roles - single valid node selected
        state.showRoleManagement = (itemList.size() == 1) && selectionOK;

        //Refresh Selected Item
        state.showRefreshSelected = (itemList.size() == 1) && selectionOK;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    private void fillRoleMenu(Menu parentMenu) {

        DisplayOptions state = buildRoleState();

        if (state.showRoleManagement) {
            addRolesItem(parentMenu, "&Manage Roles", true);
        }

        if (state.showAdd) {
            addAddRoleItem(parentMenu);
        }

        if (state.showServerInfo) {
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }

        if (state.showRefreshSelected) {
            MenuUtils.appendSeparator(parentMenu);
            addRefreshItem2(parentMenu);
        }
    }

    /**
     * This builds state for RoleItem selections. Show Roles and Remove need one connection and one
     * collection across the selection. Edit needs exactly one role.
     */
    public DisplayOptions buildPrivilegeState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<RoleItem> itemList = new ArrayList<>();
        //Get list of items, and check if they are all the same type
        boolean selectionOK = true;
        boolean hasReadOnlyOrBuiltIn = false;

        for (Object node : nodeList) {
            if (node instanceof RoleItem) {
                itemList.add((RoleItem) node);
                // Only a BUILTIN principal type sets this flag, despite the read-only part of its
                // name. One built-in role anywhere in the selection hides Remove for every
                // selected role.
                if (((RoleItem) node).getRole().getType() == PrincipalType.BUILTIN) {
                    hasReadOnlyOrBuiltIn = true;
                }
            } else {
                selectionOK = false;
            }
        }

        if (itemList.isEmpty()) {
            return state;
        }

        boolean sameServer = allSameConnection(nodeList) && allSameCollection(nodeList);

        //Multiple Role Selection
        state.multipleSelected = itemList.size() > 1;

        //Show Roles
        state.showRoleManagement = sameServer && selectionOK;

        //Edit Role - single selection
        state.showEdit = !state.multipleSelected && selectionOK;

        //Remove Role - no built-in roles selected
        state.showDrop = sameServer && selectionOK && !hasReadOnlyOrBuiltIn;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    /**
     * Show Roles gets Enter as its accelerator and becomes the default item, but only when an item
     * was returned.
     */
    private void fillPrivilegeMenu(Menu parentMenu) {

        DisplayOptions state = buildPrivilegeState();

        if (state.showRoleManagement) {
            AcceleratorMenuItem item = showRolesItemFor(parentMenu, state);
            if (item != null) {
                item.setAccelerator(SWT.CR);
                parentMenu.setDefaultItem(item);
            }
        }

        if (state.showEdit) {
            addEditRoleItem(parentMenu);
        }

        if (state.showDrop) {
            addRemoveRoleItem(parentMenu, state);
        }

        if (state.showServerInfo) {
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }
    }

    //################################################################################################
    //  Reusable menu items (more than once) and listeners
    //################################################################################################

    private void addRefreshItem2(Menu parentMenu) {
        // The listener calls refreshSelectedItem when clicked, so it acts on the selection at that
        // moment, not the one used to build the menu.
        AcceleratorMenuItem item3 = new AcceleratorMenuItem(parentMenu, SWT.NONE);
        item3.setText(REFRESH);
        item3.initialize();
        ShortcutHints.applyShortcut(item3, Action2.CONNECTION_TREE_REFRESH_SELECTED_ITEM);
        item3.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> refreshSelectedItem()));
    }

    /**
     * The item is left out entirely when the feature is not visible. When it is visible but the
     * edition setting is "B" and the feature is not available, it is shown disabled with a tooltip
     * naming the minimum enabling edition.
     */
    private void addCompareItem(Menu parentMenu) {

        if (!AppInfo.isFeatureVisible(Feature.COMPARE_AND_SYNC)) {
            return;
        }

        AcceleratorMenuItem item3 = new AcceleratorMenuItem(parentMenu, SWT.PUSH);
        item3.setText("Co&mpare To...");
        item3.setImage(IconLoader.load(IconName.DCS));
        item3.addSelectionListener(new OpenWindowListener(this));

        if (edition.equals("B") && !AppInfo.hasFeature(Feature.COMPARE_AND_SYNC)) {
            item3.setEnabled(false);
            item3.setToolTipText("This tool is available from Example Suite " +
                    Feature.COMPARE_AND_SYNC.minimumEnablingEdition().displayString());
        }
    }

    /**
     * Visibility is decided only by the feature check. The isVisible argument only enables or
     * disables an item that is already added.
     */
    private void addCurrentOperationsItem(Menu parentMenu, boolean isVisible) {
        if (!AppInfo.isFeatureVisible(Feature.CURRENT_OPERATIONS)) {
            return;
        }

        AcceleratorMenuItem item2 = new AcceleratorMenuItem(parentMenu, SWT.PUSH);
        item2.setText("Current &Operations");
        item2.initialize();
        item2.setEnabled(isVisible);
        item2.addSelectionListener(new ListenerOwnerRunListener(this));
    }

    /**
     * As with Current Operations, the feature check decides whether the item exists, and isVisible
     * only sets whether it is enabled.
     */
    private void addCollectionStatisticsItem(Menu parentMenu, boolean isVisible) {
        if (!AppInfo.isFeatureVisible(Feature.COLLECTION_STATISTICS)) {
            return;
        }

        AcceleratorMenuItem item2 = new AcceleratorMenuItem(parentMenu, SWT.PUSH);
        item2.setText("Collection S&tatistics");
        item2.initialize();
        item2.setEnabled(isVisible);
        item2.addSelectionListener(new ShowLogListener(this));
    }

}
