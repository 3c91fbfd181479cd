/*
 * Enables and relabels the index menu items from the connection tree's document state each time
 * the menu opens. Every item requires the builder to be ready and the tree to be active. Closing
 * the menu clears only the drop item's accelerator.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;

import t3.utils.docking.WidgetUtils;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;

class IndexMenuListener extends MenuAdapter
{
	final AcceleratorMenuItem openItem;
	final AcceleratorMenuItem newItem;
	final AcceleratorMenuItem copyItem;
	final AcceleratorMenuItem dropItem;
	final AcceleratorMenuItem hideItem;
	final AcceleratorMenuItem unhideItem;

	IndexMenuListener(MainMenuBuilder menu, AcceleratorMenuItem openItem, AcceleratorMenuItem newItem,
			AcceleratorMenuItem copyItem, AcceleratorMenuItem dropItem,
			AcceleratorMenuItem hideItem, AcceleratorMenuItem unhideItem)
	{
		this.owner = menu;
		this.openItem = openItem;
		this.newItem = newItem;
		this.copyItem = copyItem;
		this.dropItem = dropItem;
		this.hideItem = hideItem;
		this.unhideItem = unhideItem;
	}

	@Override
	public void menuShown(MenuEvent e)
	{
		final ConnectionTree ct = owner.appWindow.getConnectionTree();
		final DisplayOptions state = ct.buildDocumentState();
		final boolean connected = owner.isReady() && ct.isActive();
		openItem.setEnabled(connected && state.canOpen);
		newItem.setEnabled(connected && state.canCreate);
		// Copy and drop switch between singular and plural on the multiple-selection flag; for
		// example, two selected indexes give "Drop Indexes".
		WidgetUtils.setText(copyItem, "Cop&y " + (state.multipleSelected ? "Indexes" : "Index"));
		WidgetUtils.setEnabled(copyItem, connected && state.canCopy);
		dropItem.setText("Drop " + (state.multipleSelected ? "Indexes" : "Index"));
		dropItem.setEnabled(connected && state.canDrop);
		ShortcutHints.applyShortcut(dropItem, Action2.MAIN_MENU_INDEX_DROP);
		hideItem.setText("Hide Index");
		// Hide and unhide each need a single openable selection, and the visible flag enables at
		// most one of them.
		hideItem.setEnabled(connected && !state.multipleSelected && state.canOpen && state.visible);
		unhideItem.setText("Unhide Index");
		unhideItem.setEnabled(connected && !state.multipleSelected && state.canOpen && !state.visible);
	}

	@Override
	public void menuHidden(MenuEvent e)
	{
		// Only the drop item gets a shortcut in menuShown, so only its accelerator is reset; in
		// SWT, 0 means no accelerator.
		dropItem.setAccelerator(0);
	}

	final MainMenuBuilder owner;
}
