package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.TextUtils2;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ServerVersion;
import t3.utils.state.CopyOperation;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.opentree.BaseTreeView;
import t3.utils.opentree.GridFsBucketNode;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.ViewNode;
import t3.utils.opentree.ViewSource;
import t3.utils.settings.AppSettings;
import t3.utils.settings.DefaultView;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;

/**
 * Tree of connections and their contents. Each get...MenuState method derives a DisplayOptions
 * from the current selection, and each add...MenuItems method builds a context menu from it. The
 * order of the add calls is the order of the menu.
 */
public final class ConnectionTree extends BaseTreeView implements CopyOperation {

	/**
	 * Holds what was last copied from this tree. The menu state methods read it to decide whether
	 * Paste is offered.
	 */
	private TreeSelectionModel clipboard = new TreeSelectionModel();

	/**
	 * Builds the database-level context menu. Most separators are appended only together with
	 * their group, so a flag that hides a group also drops its separator.
	 */
	private void addCommonMenuItems(Menu parentMenu){
		// Set the state of the menu items
		DisplayOptions options = getDatabaseMenuState();
		if (options.showIntelliShell == true){
			addIntelliShellItem(parentMenu, "Open Inte&lliShell");
		}
		if (options.showSql == true){
			addOpenSqlItem(parentMenu);
		}
		if (options.showValueSearch == true){
			addValueSearchItem(parentMenu);
		}
		// One separator closes the open group, and only when at least one of its three items was
		// added.
		if ((options.showIntelliShell == true)
				|| (options.showSql == true)
				|| (options.showValueSearch == true)){
			MenuUtils.appendSeparator(parentMenu);
		}
		// Copy group
		if (options.showCopyDatabase == true){
			addCopyDatabaseItem(parentMenu, options);
		}
		if (options.showCopy == true){
			addCopyAllCollectionsItem(parentMenu, options);
		}
		if (options.showCopyName == true){
			addCopyNameItem(parentMenu, options);
		}
		// Paste collections
		if (options.showPaste == true){
			addPasteCollectionsItem(parentMenu);
		}
		// Export collections
		if (options.showExport == true){
			addExportItem(parentMenu, "&Export Collections...");
		}
		// Import collections
		if (options.showImport == true){
			// Import is still shown in read-only mode, but disabled.
			addActionItem(parentMenu, "&Import Collections...", !options.readOnly);
		}
		// Always added, whatever the flags. The two booleans are the reverse of those passed by
		// the collection and view menus.
		addSqlMigrationMenu(parentMenu, options, true, false);
		if (options.showItemActions == true){
			addItemActionsMenu(parentMenu, options, true, false);
		}
		// Drop database
		if (options.showDrop == true){
			MenuUtils.appendSeparator(parentMenu);
			addDropDatabaseItem(parentMenu, options);
		}
		// Add group
		if (options.showAddCollection == true){
			// The add group has a separator on both sides. The GridFS bucket item is always part
			// of it, while Add View also needs showAddView.
			MenuUtils.appendSeparator(parentMenu);
			addTextItem(parentMenu, "Add &Collection...", !options.readOnly);
			if (options.showAddView == true){
				// Create a view
				addAggregationItem(parentMenu, "Add &View...", !options.readOnly);
			}
			addGridFsBucketItem(parentMenu, !options.readOnly);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Manage users
		if (options.showManageUsers == true){
			addManageUsersItem(parentMenu);
		}
		// Manage roles
		if (options.showManageRoles == true){
			addRolesItem(parentMenu, "Ma&nage Roles", !options.readOnly);
		}
		if (options.showStoredFunctions == true){
			addStoredFunctionsItem(parentMenu, !options.readOnly);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Database statistics
		if (options.showDatabaseStatistics == true){
			addDatabaseStatisticsItem(parentMenu, !options.readOnly);
		}
		// Collection statistics
		if (options.showCollectionStatistics == true){
			addCollectionStatisticsItem(parentMenu, !options.readOnly);
		}
		// Current operations
		if (options.showCurrentOperations == true){
			addCurrentOperationsItem(parentMenu, !options.readOnly);
		}
		// Server Information
		if (options.showServerInfo == true){
			addServerInfoMenu(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Compare
		if (options.showCompare == true){
			addCompareItem(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Refresh
		if (options.showRefresh == true){
			addRefreshItem(parentMenu);
		}
	}

	/**
	 * Returns the default options when nothing is selected or no DataSourceNode is selected.
	 * Otherwise only Add Index, Paste and Refresh Selected are decided here.
	 */
	public DisplayOptions getConnectionMenuState(){
		DisplayOptions options = new DisplayOptions();
		Object[] selectedItems = getSelectedData();
		if ((selectedItems == null) || (selectedItems.length == 0)){
			return options;
		}
		// If several DataSourceNodes are selected, the loop below keeps the connection of the last
		// one.
		Connection3 connection = null;
		Object selectedItem;
		// Find a DataSourceNode in the selection
		for (Object selectedItem2 : selectedItems) {
			selectedItem = selectedItem2;
			if (selectedItem instanceof DataSourceNode) {
				connection = ((DataSourceNode) selectedItem).getConnection();
			}
		}
		if (connection == null){
			// There is no data source in the selection...
			return options;
		}
		// Needs exactly one selected item of any kind. For example, a data source and an index
		// selected together give a length of 2 and hide Add Index.
		options.showAddIndex = (selectedItems.length == 1);
		// Paste here depends only on indexes in the clipboard.
		options.showPaste = ((options.multipleSelected == false) && clipboard.hasIndexes());
		options.showRefreshSelected = (selectedItems.length == 1);
		return options;
	}

	/**
	 * Menu state for a selection that contains collections. An IndexNode anywhere in the
	 * selection, no CollectionNode, or no DataSourceNode all yield the default options.
	 */
	public DisplayOptions getCollectionMenuState(){
		DisplayOptions options = new DisplayOptions();
		List<CollectionNode> collections = new ArrayList<CollectionNode>();
		boolean sameConnection, sameCollections, onlyCollections;
		Object[] selectedItems = getSelectedData();
		if ((selectedItems == null) || (selectedItems.length == 0)){
			return options;
		}
		// As in getConnectionMenuState, the last DataSourceNode in the selection decides the
		// connection.
		Connection3 connection = null;
		Object selectedItem;
		// Does the selection contain a DataSourceNode?
		for (Object selectedItem2 : selectedItems) {
			selectedItem = selectedItem2;
			if (selectedItem instanceof DataSourceNode) {
				connection = ((DataSourceNode) selectedItem).getConnection();
			}
		}
		// Are the selection(s) all in the same connection?
		sameConnection = allSameConnection(selectedItems);
		// Collection sameness is only checked when all items share a connection. Otherwise it is
		// false.
		if (sameConnection == true) {
			sameCollections = allSameCollection(selectedItems);
		} else {
			sameCollections = false;
		}
		// Examine the selected items
		onlyCollections = true;
		for (Object selectedItem2 : selectedItems) {
			selectedItem = selectedItem2;
			// ViewNode is tested before CollectionNode, so a ViewNode is never counted as a
			// collection, even if it also matches CollectionNode. It only clears onlyCollections.
			if (selectedItem instanceof ViewNode) {
				onlyCollections = false;
			} else if (selectedItem instanceof CollectionNode) {
				collections.add((CollectionNode) selectedItem);
			} else {
				// An IndexNode ends the method at once with the default options, even if
				// collections were already found.
				if (selectedItem instanceof IndexNode) {
					return options;
				}
				onlyCollections = false;
			}
		}
		if (collections.isEmpty() == true){
			// There are no collections in the selection...
			return options;
		}
		// This check also keeps connection non-null for the supports call that decides
		// showAddView.
		if (connection == null){
			// There is no data source in the selection...
			return options;
		}
		// Most single-target actions need the same three conditions: one connection, nothing but
		// collections, and exactly one collection.
		options.showIntelliShell = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showOpen = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showSql = options.showOpen;
		options.showAggregationBuilder = options.showOpen;
		options.showMapReduce = options.showOpen;
		options.showValueSearch = options.showOpen;
		options.showRename = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showDuplicate = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		// The && stops before collections.get(0) unless showOpen holds, and showOpen already
		// implies exactly one collection.
		options.showGridFsView = ((options.showOpen == true) && (collections.get(0)).hasCounterpart());
		options.showCopy = ((sameCollections == true) && (onlyCollections == true));
		// Copy Name only needs a selection of collections. It may span connections.
		options.showCopyName = (onlyCollections == true);
		options.showExport = allSelectedSameConnection();
		options.showImport = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showDrop = options.showClear = ((sameConnection == true) && (onlyCollections == true));
		options.showAddIndex = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		// The short-circuit guards collections.get(0). The validator is offered only when the
		// single collection also reports canDropCollection.
		options.showValidator = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1) && ((collections.get(0)).canDropCollection()));
		// Add View also requires that the connection supports server version 3.3.
		options.showAddView = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1) && (connection.supports(ServerVersion.of(3, 3))));
		options.showCollectionStatistics = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showCurrentOperations = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showServerInfo = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showCompare = ((sameConnection == true) && (onlyCollections == true));
		options.showAnalyzeSchema = (sameConnection == true) && (onlyCollections == true) && (collections.size() == 1);
		options.showReschema = (sameConnection == true) && (onlyCollections == true) && (collections.size() == 1);
		options.showRefreshSelected = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showCollectionStatistics = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showServerInfo = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		// The menu builders use this to choose between singular and plural labels.
		options.multipleSelected = (collections.size() > 1);
		options.showMask = ((onlyCollections == true) && (sameConnection == true));
		options.showItemActions = ((onlyCollections == true) && (collections.size() == 1));
		// Paste needs a clipboard that holds collections or indexes and none of nodes, buckets,
		// system collections or views. For example, a clipboard with one collection and one view
		// gives no Paste.
		boolean canPaste = ((clipboard.hasNodes() == false)
				&& (clipboard.hasBuckets() == false)
				&& (clipboard.hasSystemCollections() == false)
				&& (clipboard.hasViews() == false)
				&& ((clipboard.hasCollections() == true) || (clipboard.hasIndexes() == true)));
		// Since collections is not empty here, this means exactly one collection and nothing else
		// selected.
		options.showPaste = ((options.multipleSelected == false) && (onlyCollections == true) && (canPaste == true));
		return options;
	}

	/**
	 * Builds the collection context menu from getCollectionMenuState.
	 */
	private void addCollectionMenuItems(Menu parentMenu){
		// Set the state of the menu items
		DisplayOptions options = getCollectionMenuState();
		// The separator is added only when the GridFS item was actually created.
		if ((options.showGridFsView == true) && (addOpenGridFsViewItem(parentMenu) != null)){
			MenuUtils.appendSeparator(parentMenu);
		}
		// Open the collection
		if (options.showOpen == true){
			AcceleratorMenuItem openItem = addOpenCollectionTabItem(parentMenu);
			if (openItem != null){
				// Enter is bound only to the open item that matches the default open mode in
				// AppSettings. The collection tab item becomes the menu's default item whatever
				// the mode.
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.COLLECTION_VIEW){
					openItem.setAccelerator((int) SWT.CR);
				}
				parentMenu.setDefaultItem(openItem);
			}
			addOpenCollectionWithPageSizeItem(parentMenu);
		}
		// Open IntelliShell
		if (options.showIntelliShell == true){
			MenuItem item = addIntelliShellItem(parentMenu, "Open Inte&lliShell");
			if (item != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.INTELLISHELL){
					item.setAccelerator((int) SWT.CR);
				}
			}
		}
		// Open SQL
		if (options.showSql == true){
			MenuItem item = addOpenSqlItem(parentMenu);
			if (item != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.SQL){
					item.setAccelerator((int) SWT.CR);
				}
			}
		}
		// Open the aggregation builder
		if (options.showAggregationBuilder == true){
			AcceleratorMenuItem openItem = addOpenAggregationEditorItem(parentMenu);
			if (openItem != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.AGGREGATION_BUILDER){
					openItem.setAccelerator((int) SWT.CR);
				}
			}
		}

		if (options.showMapReduce == true){
			addOpenMapReduceItem(parentMenu);
		}

		if (options.showValueSearch == true){
			addValueSearchItem(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Tracks whether any export, import, copy or paste item was added, so one separator
		// follows the group and an empty group adds none.
		boolean groupSeparatorNeeded = false;
		// Export the selected collection(s)
		if (options.showExport == true){
			groupSeparatorNeeded = true;
			addExportItem(parentMenu, "&Export " + TextUtils2.pluralize("Collection", (options.multipleSelected == false)) + "...");
		}
		// Import data
		if (options.showImport == true){
			groupSeparatorNeeded = true;
			// Always enabled here, unlike Import Collections in the database menu, which is
			// disabled when read-only.
			addActionItem(parentMenu, "&Import Data...", true);
		}
		if (options.showCopy == true){
			groupSeparatorNeeded = true;
			addCopyCollectionsItem(parentMenu, options.multipleSelected);
		}
		if (options.showCopyName == true){
			groupSeparatorNeeded = true;
			addCopyNameItem(parentMenu, options);
		}
		if (options.showPaste == true){
			groupSeparatorNeeded = true;
			addPasteCollectionsItem(parentMenu);
		}
		if (groupSeparatorNeeded == true){
			MenuUtils.appendSeparator(parentMenu);
		}

		addSqlMigrationMenu(parentMenu, options, false, true);

		if (options.showItemActions == true){
			addItemActionsMenu(parentMenu, options, false, true);
		}
		// Rename collection
		if (options.showRename == true){
			addRenameCollectionItem(parentMenu);
		}
		// Duplicate collection
		if (options.showDuplicate == true){
			AcceleratorMenuItem duplicateItem = new AcceleratorMenuItem(parentMenu, SWT.PUSH);
			duplicateItem.setText("D&uplicate Collection");
			duplicateItem.initialize();
			duplicateItem.addSelectionListener(new DuplicateCollectionListener(this));
		}
		// Clear the collection
		if (options.showClear == true){
			addClearCollectionItem(parentMenu, options);
		}
		// Drop the collection
		if (options.showDrop == true){
			addDropCollectionItem(parentMenu, options);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Add an index to the collection
		if (options.showAddIndex == true){
			addCustomItem(parentMenu, "Add Inde&x...");
		}
		if (options.showValidator == true){
			AcceleratorMenuItem addValidatorItem = new AcceleratorMenuItem(parentMenu, SWT.PUSH);
			addValidatorItem.setText("Add / Edit &Validator...");
			addValidatorItem.initialize();
			addValidatorItem.addSelectionListener(new ValidatorListener(this));
		}
		// Create a new view
		if (options.showAddView == true){
			addAggregationItem(parentMenu, "Add Vie&w Here...", true);
		}
		// Appended unconditionally, after whichever of the index, validator and view items were
		// added.
		MenuUtils.appendSeparator(parentMenu);
		if (options.showMask == true){
			addMaskItem(parentMenu, options, "Collection");
		}
		if (options.showAnalyzeSchema == true){
			addAnalyzeSchemaItem(parentMenu);
		}
		if (options.showReschema == true){
			addReschemaItem(parentMenu);
		}
		// Compare
		if (options.showCompare == true){
			addCompareItem(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Current operations
		if (options.showCurrentOperations == true){
			addCurrentOperationsItem(parentMenu, true);
		}
		// Collection statistics
		if (options.showCollectionStatistics == true){
			addCollectionStatsItem(parentMenu);
		}
		// Server Information
		if (options.showServerInfo == true){
			addServerInfoMenu(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Refresh
		if (options.showRefreshSelected == true){
			addRefreshSelectedItem(parentMenu);
		}
	}

	/**
	 * Menu state for a selection of ViewSource items. A selection with no ViewSource yields the
	 * default options. Unlike the collection state, there is no IndexNode or DataSourceNode check.
	 */
	public DisplayOptions getViewMenuState(){
		DisplayOptions options = new DisplayOptions();
		List<ViewSource> views = new ArrayList<ViewSource>();
		boolean sameConnection, sameCollections, onlyViewNodes;
		Object[] selectedItems = getSelectedData();
		if ((selectedItems == null) || (selectedItems.length == 0)){
			return options;
		}
		Object selectedItem;
		// Are the selection(s) all in the same connection?
		sameConnection = allSameConnection(selectedItems);
		if (sameConnection == true) {
			sameCollections = allSameCollection(selectedItems);
		} else {
			sameCollections = false;
		}
		// Examine the selected items
		onlyViewNodes = true;
		for (Object selectedItem2 : selectedItems) {
			selectedItem = selectedItem2;
			// Any item that is not a ViewSource only clears onlyViewNodes.
			if (selectedItem instanceof ViewSource) {
				views.add((ViewSource) selectedItem);
			} else {
				onlyViewNodes = false;
			}
		}
		if (views.isEmpty()){
			// There are no views in the selection...
			return options;
		}
		// True only for exactly one view, with nothing else selected, in one connection. Most view
		// actions depend on it.
		boolean singleView = (sameConnection == true) && (onlyViewNodes == true) && (views.size() == 1);
		options.showIntelliShell = singleView;
		options.showOpen = singleView;
		// singleView guards views.get(0). View Source is offered only when the view info has a
		// viewOn value.
		options.showViewSource = (singleView == true) && ((views.get(0)).owner.sourceName != null);
		options.showAggregationBuilder = options.showOpen;
		options.showSql = options.showOpen;
		options.showRename = singleView;
		options.showCopyName = (onlyViewNodes == true);
		options.showCopy = ((sameCollections == true) && (onlyViewNodes == true));
		options.showExport = allSelectedSameConnection();
		options.showAddView = singleView;
		options.showDrop = options.showClear = ((sameConnection == true) && (onlyViewNodes == true));
		options.showCollectionStatistics = singleView;
		options.showCurrentOperations = singleView;
		options.showServerInfo = singleView;
		options.showAnalyzeSchema = singleView;
		options.showReschema = singleView;
		options.multipleSelected = (views.size() > 1);
		options.showMask = (onlyViewNodes == true) && (sameConnection == true);
		options.showItemActions = singleView;
		return options;
	}

	/**
	 * Builds the view context menu from getViewMenuState.
	 */
	private void addViewMenuItems(Menu parentMenu){
		// Set the state of the menu items
		DisplayOptions options = getViewMenuState();
		// Open View group
		if (options.showOpen == true){
			AcceleratorMenuItem openItem = addOpenViewItem(parentMenu);
			if (openItem != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.COLLECTION_VIEW){
					openItem.setAccelerator((int) SWT.CR);
				}
				parentMenu.setDefaultItem(openItem);
			}
			addOpenViewWithPageSizeItem(parentMenu);
		}
		// Open IntelliShell
		if (options.showIntelliShell == true){
			MenuItem item = addIntelliShellItem(parentMenu, "Open Inte&lliShell");
			if (item != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.INTELLISHELL){
					item.setAccelerator((int) SWT.CR);
				}
			}
		}
		// Open SQL
		if (options.showSql == true){
			MenuItem item = addOpenSqlItem(parentMenu);
			if (item != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.SQL){
					item.setAccelerator((int) SWT.CR);
				}
			}
		}
		// Open the aggregation builder
		if (options.showAggregationBuilder == true){
			AcceleratorMenuItem openItem = addOpenAggregationEditorItem(parentMenu);
			if (openItem != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.AGGREGATION_BUILDER){
					openItem.setAccelerator((int) SWT.CR);
				}
				// The separator after the open group appears only when the aggregation editor item
				// was created.
				MenuUtils.appendSeparator(parentMenu);
			}
		}
		// Export the selected view(s)
		if (options.showExport == true){
			addExportItem(parentMenu, "&Export " + TextUtils2.pluralize("View", (options.multipleSelected == false)) + "...");
		}
		if (options.showCopy == true){
			addCopyViewItem(parentMenu, options);
		}
		if (options.showCopyName == true){
			addCopyNameItem(parentMenu, options);
			MenuUtils.appendSeparator(parentMenu);
		}
		addSqlMigrationMenu(parentMenu, options, false, true);

		if (options.showItemActions == true){
			addItemActionsMenu(parentMenu, options, false, true);
		}
		// Modify View group
		if (options.showViewSource == true){
			addOpenViewSourceItem(parentMenu);
		}
		// Rename View
		if (options.showRename == true){
			addRenameViewItem(parentMenu);
		}
		// Drop view
		if (options.showDrop == true){
			addDropViewItem(parentMenu, options);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Add a view
		if (options.showAddView == true){
			addAggregationItem(parentMenu, "Add Vie&w Here...", true);
			MenuUtils.appendSeparator(parentMenu);
		}
		if (options.showMask == true){
			addMaskItem(parentMenu, options, "View");
		}
		if (options.showAnalyzeSchema == true){
			addAnalyzeSchemaItem(parentMenu);
		}
		if (options.showReschema == true){
			addReschemaItem(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Current operations
		if (options.showCurrentOperations == true){
			addCurrentOperationsItem(parentMenu, true);
		}
		// Server Information
		if (options.showServerInfo == true){
			addServerInfoMenu(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
	}

	/**
	 * Menu state for GridFS buckets. A selection with no GridFsBucketNode yields the default options.
	 */
	public DisplayOptions getBucketMenuState(){
		DisplayOptions options = new DisplayOptions();
		List<GridFsBucketNode> buckets = new ArrayList<GridFsBucketNode>();
		boolean sameConnection, sameCollections, onlyBuckets;
		Object[] selectedItems = getSelectedData();
		if ((selectedItems == null) || (selectedItems.length == 0)){
			return options;
		}
		Object selectedItem;
		// Are the selection(s) all in the same connection?
		sameConnection = allSameConnection(selectedItems);
		if (sameConnection == true) {
			sameCollections = allSameCollection(selectedItems);
		} else {
			sameCollections = false;
		}
		// Examine the selected items
		onlyBuckets = true;
		for (Object selectedItem2 : selectedItems) {
			selectedItem = selectedItem2;
			if (selectedItem instanceof GridFsBucketNode) {
				buckets.add((GridFsBucketNode) selectedItem);
			} else {
				onlyBuckets = false;
			}
		}
		if (buckets.isEmpty()){
			// There are no buckets in the selection...
			return options;
		}
		// Single-bucket actions need one bucket, with nothing else selected, in one connection.
		boolean singleBucket = (sameConnection == true) && (onlyBuckets == true) && (buckets.size() == 1);
		options.showIntelliShell = singleBucket;
		options.showSql = singleBucket;
		options.showGridFsView = singleBucket;
		options.showCopy = ((sameCollections == true) && (onlyBuckets == true));
		options.showCopyName = (onlyBuckets == true);
		// Paste for a bucket depends on the clipboard holding views.
		options.showPaste = ((singleBucket == true) && (clipboard.hasViews()));
		options.showExport = allSelectedSameConnection();
		options.showDrop = options.showClear = ((sameConnection == true) && (onlyBuckets == true));
		options.showServerInfo = singleBucket;
		options.multipleSelected = (buckets.size() > 1);
		options.showItemActions = singleBucket;
		return options;
	}

	/**
	 * Builds the bucket context menu from getBucketMenuState.
	 */
	private void addBucketMenuItems(Menu parentMenu){
		// Set the state of the menu items
		AcceleratorMenuItem tempItem;
		DisplayOptions options = getBucketMenuState();
		if (options.showGridFsView == true){
			tempItem = addOpenGridFsViewItem(parentMenu);
			if (tempItem != null){
				// The GridFS view gets Enter and becomes the default item unconditionally. The
				// default open mode setting is not consulted here.
				tempItem.setAccelerator((int) SWT.CR);
				parentMenu.setDefaultItem(tempItem);
			}
		}
		// Export the selected bucket(s)
		if (options.showExport == true){
			addExportItem(parentMenu, "&Export " + TextUtils2.pluralize("Bucket", (options.multipleSelected == false)) + "...");
		}
		if (options.showCopy == true){
			addCopyBucketItem(parentMenu, options);
		}
		if (options.showCopyName == true){
			addCopyNameItem(parentMenu, options);
			MenuUtils.appendSeparator(parentMenu);
		}
		if (options.showItemActions == true){
			addItemActionsMenu(parentMenu, options, false, true);
		}
		// Drop bucket
		if (options.showDrop == true){
			addDropBucketItem(parentMenu, options);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Open IntelliShell
		if (options.showIntelliShell == true){
			addIntelliShellItem(parentMenu, "Open Inte&lliShell");
			MenuUtils.appendSeparator(parentMenu);
		}
		// Server Information
		if (options.showServerInfo == true){
			addServerInfoMenu(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
	}

	/**
	 * Menu state for ViewNode selections. The early exits match the collection state: an
	 * IndexNode, no ViewNode, or no DataSourceNode all yield the default options.
	 */
	public DisplayOptions getFunctionMenuState(){
		DisplayOptions options = new DisplayOptions();
		Object[] selectedItems = getSelectedData();
		if ((selectedItems == null) || (selectedItems.length == 0)){
			return options;
		}
		List<ViewNode> collections = new ArrayList<ViewNode>();
		boolean sameConnection, sameCollections, onlyViewNodes, onlyElementaryViewNodes;
		Connection3 connection = null;
		// Does the selection contain a DataSourceNode?
		for (Object selectedItem : selectedItems) {
			if (selectedItem instanceof DataSourceNode) {
				connection = ((DataSourceNode) selectedItem).getConnection();
			}
		}
		// Are the selection(s) all in the same connection?
		sameConnection = allSameConnection(selectedItems);
		if (sameConnection == true) {
			sameCollections = allSameCollection(selectedItems);
		} else {
			sameCollections = false;
		}
		// Examine the selected items
		onlyViewNodes = true;
		for (Object selectedItem2 : selectedItems) {
			Object selectedItem = selectedItem2;
			if (selectedItem instanceof ViewNode) {
				collections.add((ViewNode) selectedItem);
			} else {
				if (selectedItem instanceof IndexNode) {
					return options;
				}
				onlyViewNodes = false;
			}
		}
		if (collections.isEmpty()){
			// There are no matching nodes in the selection...
			return options;
		}
		if (connection == null){
			// There is no data source in the selection...
			return options;
		}
		// One non-elementary node is enough to hide Copy, so the scan stops at the first one.
		onlyElementaryViewNodes = true;
		for (ViewNode collection : collections) {
			if (collection.isCopyable() == false) {
				onlyElementaryViewNodes = false;
				break;
			}
		}
		boolean singleNode = (sameConnection == true) && (onlyViewNodes == true) && (collections.size() == 1);
		options.showIntelliShell = singleNode;
		options.showAddIndex = singleNode;
		options.showOpen = singleNode;
		options.showSql = singleNode;
		options.showAggregationBuilder = options.showOpen;
		options.showMapReduce = options.showOpen;
		options.showValueSearch = options.showOpen;
		options.showCopy = ((sameCollections == true) && (onlyViewNodes == true) && (onlyElementaryViewNodes == true));
		options.showCopyName = (onlyViewNodes == true);
		options.showExport = allSelectedSameConnection();
		options.showImport = singleNode;
		// connection is non-null here because of the check above.
		options.showAddView = (singleNode == true) && (connection.supports(ServerVersion.of(3, 3)));
		options.showCollectionStatistics = singleNode;
		options.showCurrentOperations = singleNode;
		options.showCompare = ((sameConnection == true) && (onlyViewNodes == true));
		options.showAnalyzeSchema = singleNode;
		options.showRefreshSelected = singleNode;
		options.showCollectionStatistics = singleNode;
		options.showServerInfo = singleNode;
		options.multipleSelected = (collections.size() > 1);
		return options;
	}

	private void addConnectMenuItems(Menu parentMenu){
		addConnectItem(parentMenu, "Connect...");
		MenuUtils.appendSeparator(parentMenu);
	}

	/**
	 * Shares the shortcut hint registered for MAIN_MENU_FILE_CONNECT, and returns the item to the
	 * caller.
	 */
	private AcceleratorMenuItem addConnectItem(Menu parentMenu, String text){
		AcceleratorMenuItem connectItem = new AcceleratorMenuItem(parentMenu, SWT.NONE);
		connectItem.setText(text);
		connectItem.initialize();
		ShortcutHints.applyShortcut(connectItem, Action2.MAIN_MENU_FILE_CONNECT);
		connectItem.addSelectionListener(new ConnectListener(this));
		return connectItem;
	}

	/**
	 * Builds the menu for ViewNode selections from getFunctionMenuState.
	 */
	private void addFunctionMenuItems(Menu parentMenu){
		// Set the state of the menu items
		AcceleratorMenuItem tempItem;
		DisplayOptions options = getFunctionMenuState();
		// Add/edit stored functions
		if (options.showStoredFunctions == true){
			tempItem = addLabelledItem(parentMenu, "Add / Edit Stored &Functions");
			tempItem.setAccelerator((int) SWT.CR);
			parentMenu.setDefaultItem(tempItem);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Open the collection
		if (options.showOpen == true){
			AcceleratorMenuItem openItem = addOpenCollectionTabItem(parentMenu);
			if (openItem != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.COLLECTION_VIEW){
					openItem.setAccelerator((int) SWT.CR);
				}
				parentMenu.setDefaultItem(openItem);
			}
			addOpenCollectionWithPageSizeItem(parentMenu);
		}
		// Open IntelliShell
		if (options.showIntelliShell == true){
			MenuItem item = addIntelliShellItem(parentMenu, "Open Inte&lliShell");
			if (item != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.INTELLISHELL){
					item.setAccelerator((int) SWT.CR);
				}
			}
		}
		// Open SQL
		if (options.showSql == true){
			MenuItem item = addOpenSqlItem(parentMenu);
			if (item != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.SQL){
					item.setAccelerator((int) SWT.CR);
				}
			}
		}
		// Open the aggregation builder
		if (options.showAggregationBuilder == true){
			AcceleratorMenuItem openItem = addOpenAggregationEditorItem(parentMenu);
			if (openItem != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.AGGREGATION_BUILDER){
					openItem.setAccelerator((int) SWT.CR);
				}
			}
		}
		if (options.showMapReduce == true){
			addOpenMapReduceItem(parentMenu);
		}
		if (options.showValueSearch == true){
			addValueSearchItem(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Export the selected collection(s)
		if (options.showExport == true){
			addExportItem(parentMenu, "&Export " + TextUtils2.pluralize("Collection", (options.multipleSelected == false)) + "...");
		}
		// Import data
		if (options.showImport == true){
			addActionItem(parentMenu, "&Import Data...", true);
		}
		if (options.showCopy == true){
			addCopyViewNodeItem(parentMenu, options);
		}
		if (options.showCopyName == true){
			addCopyNameItem(parentMenu, options);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Add an index
		if (options.showAddIndex == true){
			addCustomItem(parentMenu, "Add Inde&x...");
		}
		// Create a new view
		if (options.showAddView == true){
			addAggregationItem(parentMenu, "Add Vie&w Here...", true);
		}
		MenuUtils.appendSeparator(parentMenu);
		if (options.showAnalyzeSchema == true) {
			addAnalyzeSchemaItem(parentMenu);
		}
		// Compare
		if (options.showCompare == true){
			addCompareItem(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Current operations
		if (options.showCurrentOperations == true) {
			addCurrentOperationsItem(parentMenu, true);
		}
		// Collection statistics
		if (options.showCollectionStatistics == true){
			addCollectionStatsItem(parentMenu);
		}
		// Server Information
		if (options.showServerInfo == true){
			addServerInfoMenu(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Refresh
		if (options.showRefreshSelected == true){
			addRefreshSelectedItem(parentMenu);
		}
	}

	/**
	 * Menu state for a selection made only of connection nodes. Any other node type in the
	 * selection yields the default options.
	 */
	public DisplayOptions getConnectionsMenuState(){
		DisplayOptions options = new DisplayOptions();
		Object[] connectionNodes = getSelectedData();
		if ((connectionNodes == null) || (connectionNodes.length == 0)){
			return options;
		}
		int connectionCount = 0;
		for (Object connectionNode : connectionNodes) {
			if (!(connectionNode instanceof ConnectionNode))
				return options;
			// After the loop, connectionCount equals the selection length.
			connectionCount++;
		}
		boolean singleSelection = (connectionCount == 1);
		// Configurations of the connections held in the clipboard
		Set<ConnectionConfig> connections = clipboard.collections.stream()
				.map(n -> n.getConnection().getConfig())
				.collect(Collectors.toSet());
		// Index 0 exists because an empty selection returned above.
		ConnectionConfig selectedConnection = ((ConnectionNode) connectionNodes[0]).getConnection().getConfig();
		// True when one connection is selected and none of the clipboard's collections came from
		// it. For example, copying from connection A and right-clicking connection B gives true.
		boolean addingNewConnection = connectionCount == 1 && !connections.contains(selectedConnection);
		// Pasting into the connection needs one selected node that is a paste target, and a
		// clipboard that is loaded and not empty.
		boolean canPaste = singleSelection
				&& isPasteTarget(connectionNodes)
				&& !clipboard.items.isEmpty() && clipboard.loaded;
		boolean canPasteConnection = clipboard.hasCollections() && addingNewConnection;
		options.showPasteIntoConnection = canPaste;
		options.showServerInfo = singleSelection;
		options.showCurrentOperations = singleSelection;
		options.showAddCollection = singleSelection;
		options.showIntelliShell = singleSelection;
		options.showValueSearch = singleSelection;
		options.showEditConnection = singleSelection;
		options.showImport = singleSelection;
		options.showExport = singleSelection;
		// Copy Name is offered for any number of selected connection nodes.
		options.showCopyName = true;
		options.multipleSelected = !singleSelection;
		options.showConnectionDetails = singleSelection;
		// Paste shows in either case: a paste into the connection, or collections copied from a
		// different connection.
		options.showPaste = canPaste || canPasteConnection;
		return options;
	}
}
