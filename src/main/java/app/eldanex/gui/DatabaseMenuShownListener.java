/*
 * Refreshes the database menu each time it opens. menuShown reads two DisplayOptions snapshots
 * from the connection tree, one for connections and one for databases, and uses them to enable,
 * relabel or attach shortcuts to the held menu items. menuHidden then clears the accelerators of
 * the three items that menuShown gives shortcuts.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.TextUtils2;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;

class DatabaseMenuShownListener extends MenuAdapter {

	/**
	 * Supplies the app window, the readiness check and the document host that the visual query
	 * check looks up.
	 */
	final MainMenuBuilder controller;
	final AcceleratorMenuItem openDatabaseItem;
	final AcceleratorMenuItem copyItem;
	final AcceleratorMenuItem pasteItem;
	final AcceleratorMenuItem renameItem;
	final AcceleratorMenuItem deleteItem;
	final AcceleratorMenuItem copyDatabasesItem;
	final AcceleratorMenuItem pasteDatabasesItem;
	final AcceleratorMenuItem dropDatabaseItem;
	final AcceleratorMenuItem exportItem;
	final AcceleratorMenuItem importItem;
	final AcceleratorMenuItem saveItem;
	final AcceleratorMenuItem printItem;
	final AcceleratorMenuItem closeItem;
	final MenuItem selectAllItem;
	final AcceleratorMenuItem findItem;
	final AcceleratorMenuItem replaceItem;
	final MenuItem visualQueryItem;

	DatabaseMenuShownListener(MainMenuBuilder controller,
		AcceleratorMenuItem openDatabaseItem, AcceleratorMenuItem copyItem,
		AcceleratorMenuItem pasteItem, AcceleratorMenuItem renameItem,
		AcceleratorMenuItem deleteItem, AcceleratorMenuItem copyDatabasesItem,
		AcceleratorMenuItem pasteDatabasesItem,
		AcceleratorMenuItem dropDatabaseItem, AcceleratorMenuItem exportItem,
		AcceleratorMenuItem importItem, AcceleratorMenuItem saveItem,
		AcceleratorMenuItem printItem, AcceleratorMenuItem closeItem,
		MenuItem selectAllItem, AcceleratorMenuItem findItem,
		AcceleratorMenuItem replaceItem, MenuItem visualQueryItem) {

		super();
		this.controller = controller;
		this.openDatabaseItem = openDatabaseItem;
		this.copyItem = copyItem;
		this.pasteItem = pasteItem;
		this.renameItem = renameItem;
		this.deleteItem = deleteItem;
		this.copyDatabasesItem = copyDatabasesItem;
		this.pasteDatabasesItem = pasteDatabasesItem;
		this.dropDatabaseItem = dropDatabaseItem;
		this.exportItem = exportItem;
		this.importItem = importItem;
		this.saveItem = saveItem;
		this.printItem = printItem;
		this.closeItem = closeItem;
		this.selectAllItem = selectAllItem;
		this.findItem = findItem;
		this.replaceItem = replaceItem;
		this.visualQueryItem = visualQueryItem;
	}

	@Override
	public void menuShown(MenuEvent event) {

		// connectionsState decides only the open-database and paste-databases items, and
		// databaseState decides the rest, so a fresh snapshot of each is taken on every show.
		DisplayOptions connectionsState = controller.appWindow.
			getConnectionTree().getConnectionsMenuState();
		DisplayOptions databaseState = controller.appWindow.
			getConnectionTree().getDatabaseMenuState();

		// Every item except the visual query item is gated by this flag, so nothing else can be
		// enabled while the controller is not ready or the connection tree is inactive.
		boolean isReady = controller.isReady() &&
			controller.appWindow.getConnectionTree().isActive();

		WidgetUtils.setEnabled(openDatabaseItem, isReady &&
			connectionsState.hasSelection);

		WidgetUtils.setEnabled(copyItem, isReady && databaseState.canCopy);
		WidgetUtils.setEnabled(pasteItem, isReady && databaseState.canPaste);
		// The paste label is rebuilt on every show from the clipboard's toString, so it follows
		// whatever was copied last.
		WidgetUtils.setText(pasteItem, "&Paste " +
			controller.appWindow.getConnectionTree().getClipboard().toString());
		WidgetUtils.setEnabled(renameItem, isReady && databaseState.canRename);
		WidgetUtils.setEnabled(deleteItem, isReady && databaseState.canDelete);

		// The flag passed to pluralize is true only when a single database is selected.
		WidgetUtils.setText(copyDatabasesItem, "Copy " +
			TextUtils2.pluralize("Database", !databaseState.multiSelection));
		WidgetUtils.setEnabled(copyDatabasesItem, isReady && databaseState.canCopyDatabases);
		ShortcutHints.applyShortcut(copyDatabasesItem, Action2.
			MAIN_MENU_DATABASE_COPY_DATABASES);

		// Here the flag depends on the clipboard rather than the selection: 0 or 1 copied nodes
		// give true, and 2 or more give false.
		WidgetUtils.setText(pasteDatabasesItem, "Paste " +
			TextUtils2.pluralize("Database", controller.appWindow.
			getConnectionTree().getClipboard().nodes.size() < 2));
		WidgetUtils.setEnabled(pasteDatabasesItem, isReady && connectionsState.canPasteDatabases);
		ShortcutHints.applyShortcut(pasteDatabasesItem, Action2.
			MAIN_MENU_DATABASE_PASTE_DATABASES);

		// This label uses the same selection-based flag as the copy-databases label.
		WidgetUtils.setText(dropDatabaseItem, "&Drop " +
			TextUtils2.pluralize("Database", !databaseState.multiSelection));
		ShortcutHints.applyShortcut(dropDatabaseItem, Action2.
			MAIN_MENU_DATABASE_DROP);
		WidgetUtils.setEnabled(dropDatabaseItem, isReady && databaseState.canDrop);

		WidgetUtils.setEnabled(exportItem, isReady && databaseState.hasSelection);
		WidgetUtils.setEnabled(importItem, isReady && databaseState.canImport);
		WidgetUtils.setEnabled(saveItem, isReady && databaseState.hasSelection);
		WidgetUtils.setEnabled(printItem, isReady && databaseState.canPrint);
		WidgetUtils.setEnabled(closeItem, isReady && databaseState.canClose);
		WidgetUtils.setEnabled(selectAllItem, isReady && databaseState.canSelectAll);

		WidgetUtils.setEnabled(findItem, isReady && databaseState.canFind);
		WidgetUtils.setEnabled(replaceItem, isReady && databaseState.canReplace);

		// Because && binds tighter than ||, the active-tree test pairs only with
		// canOpenVisualQuery. An open query panel, record view or chart editor for the document
		// host enables the item on its own, even when isReady is false.
		boolean canOpenSearch =
			controller.appWindow.getQueryPanel(controller.documentHost) != null ||
			controller.appWindow.getRecordView(controller.documentHost) != null ||
			controller.appWindow.getChartEditor(controller.documentHost) != null ||
			controller.appWindow.getConnectionTree().isActive() &&
			databaseState.canOpenVisualQuery;

		WidgetUtils.setEnabled(visualQueryItem, canOpenSearch);
	}

	/**
	 * This has the same signature as MenuAdapter's menuHidden, so it overrides it and runs
	 * whenever the menu closes.
	 */
	public void menuHidden(MenuEvent event) {

		// Each item is checked for disposal first, because SWT throws when setAccelerator is
		// called on a disposed widget; 0 removes the accelerator.
		if (!WidgetUtils.isDisposed(copyDatabasesItem)) {
			copyDatabasesItem.setAccelerator(0);
		}

		if (!WidgetUtils.isDisposed(pasteDatabasesItem)) {
			pasteDatabasesItem.setAccelerator(0);
		}

		if (!WidgetUtils.isDisposed(dropDatabaseItem)) {
			dropDatabaseItem.setAccelerator(0);
		}
	}
}
