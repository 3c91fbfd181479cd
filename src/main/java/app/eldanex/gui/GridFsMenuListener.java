/*
 * Updates the GridFS menu each time it opens. The GridFS entry and the bucket copy and drop items
 * follow the connection tree's bucket menu state. The file items follow the file actions of the
 * GridFS panel for the owner's document host. Shortcuts are applied to each file item and to copy
 * and drop while the menu is shown, and the builder clears accelerators again when the menu
 * closes.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.eldanex.gui.gridfs.GridFsFileActions;
import t3.eldanex.gui.gridfs.GridFsPanel;
import t3.utils.TextUtils2;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;

class GridFsMenuListener extends MenuAdapter 
{	
	GridFsMenuListener(MainMenuBuilder menuBuilder, AcceleratorMenuItem gridFs,
			MenuItem viewFs, MenuItem renameFs, MenuItem editMetadata, MenuItem saveFs,
			MenuItem removeFs, MenuItem addFs, AcceleratorMenuItem copyBucket,
			AcceleratorMenuItem dropBucket, Menu menu)
	{
		this.owner = menuBuilder;
		this.gridFsItem = gridFs;
		this.viewFileItem = viewFs;
		this.renameFileItem = renameFs;
		this.editMetaItem = editMetadata;
		this.saveFileItem = saveFs;
		this.removeFileItem = removeFs;
		this.addFileItem = addFs;
		this.copyItem = copyBucket;
		this.dropItem = dropBucket;
		this.menu = menu;
	}
	final MainMenuBuilder owner;
	final AcceleratorMenuItem gridFsItem;
	final MenuItem viewFileItem;
	final MenuItem renameFileItem;
	final MenuItem editMetaItem;
	final MenuItem saveFileItem;
	final MenuItem removeFileItem;
	final MenuItem addFileItem;
	final AcceleratorMenuItem copyItem;
	final AcceleratorMenuItem dropItem;
	final Menu menu;

	@Override
	public void menuShown(MenuEvent e) 
	{
		final ConnectionTree ct = owner.appWindow.getConnectionTree();
		final DisplayOptions state = ct.getBucketMenuState();

		final GridFsPanel gridTab = owner.appWindow.getGridFsPanel(owner.documentHost);
		// With no GridFS panel, a freshly built GridFsFileActions is used, so the file items take
		// that object's initial flags.
		GridFsFileActions info = new GridFsFileActions();
		if (gridTab != null) 
		{
			info = gridTab.getFileActions();
		}

		// The GridFS entry needs the bucket state to report GridFS as available and the connection
		// tree to be active; unlike copy and drop, it does not check the builder's readiness.
		WidgetUtils.setEnabled(gridFsItem, state.gridFsAvailable && owner.appWindow.getConnectionTree().isActive());
		WidgetUtils.setEnabled(viewFileItem, info.canViewFile);
		ShortcutHints.applyShortcut(viewFileItem, Action2.MAIN_MENU_GRIDFS_VIEW_FILE);
		WidgetUtils.setEnabled(renameFileItem, info.canRenameFile);
		ShortcutHints.applyShortcut(renameFileItem, Action2.MAIN_MENU_GRIDFS_RENAME_FILE);
		WidgetUtils.setEnabled(editMetaItem, info.canEditMetadata);
		ShortcutHints.applyShortcut(editMetaItem, Action2.MAIN_MENU_GRIDFS_EDIT_META_DATA);
		WidgetUtils.setEnabled(saveFileItem, info.canSaveFile);
		ShortcutHints.applyShortcut(saveFileItem, Action2.MAIN_MENU_GRIDFS_SAVE_FILE);
		WidgetUtils.setEnabled(removeFileItem, info.canRemoveFile);
		ShortcutHints.applyShortcut(removeFileItem, Action2.MAIN_MENU_GRIDFS_REMOVE_FILE);
		WidgetUtils.setEnabled(addFileItem, info.canAddFile);
		ShortcutHints.applyShortcut(addFileItem, Action2.MAIN_MENU_GRIDFS_ADD_FILE);

		// Copy and drop each need the builder to be ready, the tree to be active, and the matching
		// permission in the bucket state.
		final boolean connected = owner.isReady() && ct.isActive();
		// The label passes the negated multiple-selection flag to pluralize, so the wording
		// changes with whether several buckets are selected.
		WidgetUtils.setText(copyItem, "Cop&y " + TextUtils2.pluralize("Bucket", !state.multipleSelected));
		WidgetUtils.setEnabled(copyItem, connected && state.canCopy);
		ShortcutHints.applyShortcut(copyItem, Action2.MAIN_MENU_GRIDFS_COPY);
		WidgetUtils.setText(dropItem, "&Drop " + TextUtils2.pluralize("Bucket", !state.multipleSelected));
		WidgetUtils.setEnabled(dropItem, connected && state.canDrop);
		ShortcutHints.applyShortcut(dropItem, Action2.MAIN_MENU_GRIDFS_DROP);
	}

	/**
	 * Runs on each close, undoing the shortcuts that menuShown applies on every open.
	 */
	@Override
	public void menuHidden(MenuEvent e) 
	{
		// ensure we clear all our accelerators
		MainMenuBuilder.clearOtherAccelerators(menu);
	}
}
