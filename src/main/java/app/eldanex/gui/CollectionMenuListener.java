/*
 * Refreshes the collection menu each time it opens. It reads the view, collection and function
 * display states of the connection tree, plus the query panel, search panel and docs provider
 * found for the document host. From these it sets enabled state, labels and shortcut hints on each
 * item. Most tree-driven items need isReady and accept a flag from any of the three states. On
 * hide it hands eight items to MainMenuBuilder.clearOtherAccelerators.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.eldanex.gui.editor.QueryBuilderPanel;
import t3.eldanex.gui.history.CollectionHistoryTab;
import t3.utils.TextUtils2;
import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.DocsProvider;
import t3.utils.docsview.DocumentSelectionState;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;

class CollectionMenuListener extends MenuAdapter {

	/**
	 * Supplies the app window and document host, plus the shared open-tab, aggregation,
	 * map-reduce, visual query builder and database items that are updated alongside the items
	 * passed in here.
	 */
	final MainMenuBuilder controller;
	final AcceleratorMenuItem insertDocumentItem;
	final MenuItem updateDialogItem;
	final MenuItem removeDialogItem;
	final AcceleratorMenuItem pasteCollectionItem;
	final AcceleratorMenuItem pasteViewItem;
	final AcceleratorMenuItem copyCollectionItem;
	final AcceleratorMenuItem renameCollectionItem;
	final AcceleratorMenuItem exportCollectionItem;
	final AcceleratorMenuItem mergeItem;
	final AcceleratorMenuItem refreshItem;
	final AcceleratorMenuItem shareItem;
	final AcceleratorMenuItem saveCollectionItem;
	final AcceleratorMenuItem exportItem;
	final AcceleratorMenuItem sortItem;
	final AcceleratorMenuItem sortAscItem;
	final AcceleratorMenuItem sortDescItem;
	final AcceleratorMenuItem clearItem;
	final AcceleratorMenuItem dropItem;
	final Menu collectionMenu;

	CollectionMenuListener(MainMenuBuilder controller,
		AcceleratorMenuItem insertDocumentItem, MenuItem updateDialogItem,
		MenuItem removeDialogItem, AcceleratorMenuItem pasteCollectionItem,
		AcceleratorMenuItem pasteViewItem, AcceleratorMenuItem copyCollectionItem,
		AcceleratorMenuItem renameCollectionItem,
		AcceleratorMenuItem exportCollectionItem, AcceleratorMenuItem mergeItem,
		AcceleratorMenuItem refreshItem, AcceleratorMenuItem shareItem,
		AcceleratorMenuItem saveCollectionItem, AcceleratorMenuItem exportItem,
		AcceleratorMenuItem sortItem, AcceleratorMenuItem sortAscItem,
		AcceleratorMenuItem sortDescItem, AcceleratorMenuItem clearItem,
		AcceleratorMenuItem dropItem, Menu collectionMenu) {

		super();
		this.controller = controller;
		this.insertDocumentItem = insertDocumentItem;
		this.updateDialogItem = updateDialogItem;
		this.removeDialogItem = removeDialogItem;
		this.pasteCollectionItem = pasteCollectionItem;
		this.pasteViewItem = pasteViewItem;
		this.copyCollectionItem = copyCollectionItem;
		this.renameCollectionItem = renameCollectionItem;
		this.exportCollectionItem = exportCollectionItem;
		this.mergeItem = mergeItem;
		this.refreshItem = refreshItem;
		this.shareItem = shareItem;
		this.saveCollectionItem = saveCollectionItem;
		this.exportItem = exportItem;
		this.sortItem = sortItem;
		this.sortAscItem = sortAscItem;
		this.sortDescItem = sortDescItem;
		this.clearItem = clearItem;
		this.dropItem = dropItem;
		this.collectionMenu = collectionMenu;
	}

	@Override
	public void menuShown(MenuEvent event) {

		ConnectionTree connectionTree = controller.appWindow.
			getConnectionTree();

		// isReady needs the controller to be ready and the connection tree to be active; the
		// tree-driven items below AND their state flags with it.
		boolean isReady = controller.isReady() &&
			connectionTree.isActive();
		DisplayOptions viewState = connectionTree.getViewMenuState();
		DisplayOptions collectionState = connectionTree.getCollectionMenuState();
		DisplayOptions functionState = connectionTree.getFunctionMenuState();
		// queryPanel, visualQueryBuilder and activeProvider come from the document host and may
		// each be null; each later use either checks for null first or goes through the provider
		// null check.
		CollectionTab2 queryPanel = controller.appWindow.
			getQueryPanel(controller.documentHost);
		QueryBuilderPanel visualQueryBuilder = controller.appWindow.
			getSearchPanel(controller.documentHost);
		DocsProvider activeProvider = controller.appWindow.
			findDocsProvider(controller.documentHost);

		// A view that can open a tab gets the view label; every other case, including nothing
		// selected, gets the collection label. Enablement is decided separately below.
		if (viewState.canOpenTab) {
			WidgetUtils.setText(controller.openCollectionTabItem, "&Open View Tab");
		}
		else if (collectionState.canOpenTab || functionState.canOpenTab) {
			WidgetUtils.setText(controller.openCollectionTabItem, "&Open Collection Tab");
		}
		else {
			WidgetUtils.setText(controller.openCollectionTabItem, "&Open Collection Tab");
		}

		// Each open item is enabled when isReady holds and any one of the three states allows it.
		// For example, a function state with canOpenMapReduce alone enables map-reduce.
		WidgetUtils.setEnabled(controller.openCollectionTabItem, isReady &&
			(viewState.canOpenTab || collectionState.canOpenTab ||
			functionState.canOpenTab));
		WidgetUtils.setEnabled(controller.openAggregationItem, isReady &&
			(viewState.canOpenAggregation || collectionState.canOpenAggregation ||
			functionState.canOpenAggregation));
		WidgetUtils.setEnabled(controller.openMapReduceItem, isReady &&
			(viewState.canOpenMapReduce || collectionState.canOpenMapReduce ||
			functionState.canOpenMapReduce));

		// The provider's selection state is used only when isReady is false and a provider exists;
		// otherwise a new DocumentSelectionState(true) is built. docsReady is false without a
		// provider, so the insert, update and remove items are then disabled.
		DocumentSelectionState docsState = !isReady && activeProvider != null ?
			activeProvider.getSelectionState() : new DocumentSelectionState(true);
		boolean docsReady = activeProvider != null ?
			activeProvider.isEditable() : false;

		insertDocumentItem.setEnabled(docsState.canInsertDocument() && docsReady);
		// Each item is paired with its Action2 constant after its enabled state is set.
		ShortcutHints.applyShortcut(insertDocumentItem,
			Action2.MAIN_MENU_COLLECTION_INSERT_DOCUMENT);

		updateDialogItem.setEnabled(docsState.canEditDocuments() && docsReady);
		ShortcutHints.applyShortcut(updateDialogItem,
			Action2.MAIN_MENU_COLLECTION_UPDATE_DIALOG);

		removeDialogItem.setEnabled(docsState.canEditDocuments() && docsReady);
		ShortcutHints.applyShortcut(removeDialogItem,
			Action2.MAIN_MENU_COLLECTION_REMOVE_DIALOG);

		// && binds tighter than ||. With canExport false, isReady true and canRename true, the
		// item is enabled; canExport alone enables it even when isReady is false.
		pasteCollectionItem.setEnabled(docsState.canExport() ||
			isReady && collectionState.canRename);

		// Reads as (canImport && docsReady) || (isReady && canDelete).
		pasteViewItem.setEnabled(docsState.canImport() &&
			docsReady || isReady && collectionState.canDelete);

		// The collection or function state takes priority over the view state for the copy label.
		// pluralize receives true for a single selection, so the label follows the selection
		// count.
		if (collectionState.canCopy || functionState.canCopy) {
			WidgetUtils.setText(copyCollectionItem, "Cop&y " +
				TextUtils2.pluralize("Collection", !collectionState.multiSelection));
			WidgetUtils.setEnabled(copyCollectionItem, isReady);
		}
		else if (viewState.canCopy) {
			WidgetUtils.setText(copyCollectionItem, "Cop&y " +
				TextUtils2.pluralize("View", !viewState.multiSelection));
			WidgetUtils.setEnabled(copyCollectionItem, isReady);
		}
		else {
			// With nothing copyable, the item falls back to the singular collection label and is
			// disabled.
			WidgetUtils.setText(copyCollectionItem, "Cop&y Collection");
			WidgetUtils.setEnabled(copyCollectionItem, false);
		}

		ShortcutHints.applyShortcut(copyCollectionItem,
			Action2.MAIN_MENU_COLLECTION_COPY);

		renameCollectionItem.setEnabled(isReady &&
			(collectionState.canRenameCollection || functionState.canRenameCollection));
		WidgetUtils.setEnabled(exportCollectionItem, isReady && collectionState.canExportCollection);

		WidgetUtils.setEnabled(mergeItem, isReady && (collectionState.canImport ||
			functionState.canImport || viewState.canImport));

		refreshItem.setEnabled(isReady &&
			(collectionState.canReplace || functionState.canReplace));
		// shareItem is enabled from the view and collection flags without the isReady gate, so it
		// can stay enabled while the tree is inactive.
		WidgetUtils.setEnabled(shareItem, viewState.canShare || collectionState.canShare);
		WidgetUtils.setEnabled(saveCollectionItem, isReady && (viewState.canSave ||
			collectionState.canSave || functionState.canSave));
		WidgetUtils.setEnabled(exportItem, isReady && collectionState.canExportResults);
		WidgetUtils.setEnabled(sortItem, isReady && (viewState.canSort ||
			collectionState.canSort || functionState.canSort));

		// Ascending and descending sort read only the collection state.
		sortAscItem.setEnabled(isReady && collectionState.canSortAscending);
		sortDescItem.setEnabled(isReady && collectionState.canSortDescending);

		// Clear follows the copy pattern: a label that depends on the selection count and enabled
		// by isReady when allowed, otherwise the singular collection label and disabled.
		if (collectionState.canClear) {
			clearItem.setText("C&lear " +
				TextUtils2.pluralize("Collection", !collectionState.multiSelection));
			clearItem.setEnabled(isReady);
		}
		else {
			clearItem.setText("C&lear Collection");
			clearItem.setEnabled(false);
		}

		ShortcutHints.applyShortcut(clearItem,
			Action2.MAIN_MENU_COLLECTION_CLEAR);

		// Drop checks the collection state before the view state, so a selection allowing both
		// gets the collection label.
		if (collectionState.canDrop) {
			dropItem.setText("D&rop " +
				TextUtils2.pluralize("Collection", !collectionState.multiSelection));
			dropItem.setEnabled(isReady);
		}
		else if (viewState.canDrop) {
			dropItem.setText("D&rop " +
				TextUtils2.pluralize("View", !viewState.multiSelection));
			dropItem.setEnabled(isReady);
		}
		else {
			dropItem.setText("D&rop Collection");
			dropItem.setEnabled(false);
		}

		ShortcutHints.applyShortcut(dropItem,
			Action2.MAIN_MENU_COLLECTION_DROP);

		// An open CollectionHistoryTab disables the builder item and leaves its label unchanged.
		// The other branches set only the label, so they leave enablement as it was.
		if (controller.documentHost.getContentOfType(
			CollectionHistoryTab.class) != null) {
			controller.visualQueryBuilderItem.setEnabled(false);
		}
		else if (queryPanel != null) {
			// The label reflects the builder's current visibility. The query panel is asked first,
			// then the search panel's query editor.
			WidgetUtils.setText(controller.visualQueryBuilderItem,
				queryPanel.isQueryBuilderVisible() ?
				"&Hide Visual Query Builder" :
				"&Show Visual Query Builder");
		}
		else if (visualQueryBuilder != null) {
			WidgetUtils.setText(controller.visualQueryBuilderItem,
				visualQueryBuilder.getQueryEditor().isVisualQueryBuilderVisible() ?
				"&Hide Visual Query Builder" :
				"&Show Visual Query Builder");
		}
		else {
			WidgetUtils.setText(controller.visualQueryBuilderItem,
				"&Show Visual Query Builder");
		}
	}

	public void menuHidden(MenuEvent event) {

		// Passes the menu plus eight items, three held here and five held by the controller, to
		// MainMenuBuilder.clearOtherAccelerators.
		MainMenuBuilder.clearOtherAccelerators(collectionMenu, new MenuItem[] {
			insertDocumentItem, updateDialogItem, removeDialogItem,
			controller.visualQueryBuilderItem, controller.openCollectionTabItem,
			controller.openAggregationItem, controller.openMapReduceItem,
			controller.databaseItem });
	}
}
