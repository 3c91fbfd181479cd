/*
 * Rebuilds the history table's context menu each time it opens. Existing items are disposed; if at
 * least one row is selected, four items are added whose enabled state copies the tab's toolbar
 * items. Each item gets a small listener that reaches the tab through this object's tab field.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;

class ContextMenuListener extends MenuAdapter {

  final Menu menu;
  final CollectionHistoryTab tab;

  ContextMenuListener(CollectionHistoryTab from, Menu menu) {
    tab = from;
    this.menu = menu;
  }

  @Override
  public void menuShown(MenuEvent event) {

    // Disposing every item first stops items piling up across showings; with no selection the menu
    // stays empty.
    MenuItem[] items = menu.getItems();
    for (MenuItem item : items) {
      item.dispose();
    }

    if (tab.historyTable.getSelectionCount() == 0) {
      return;
    }

    AcceleratorMenuItem refreshView = new AcceleratorMenuItem(menu, SWT.NONE);
    ShortcutHints.applyShortcut(
            refreshView,
            Action2.MAIN_MENU_VIEW_REFRESH_VIEW);
    refreshView.setText("Refresh");
    refreshView.setEnabled(tab.refreshItem.getEnabled());
    refreshView.addSelectionListener(new MenuRefreshListener(this));

    AcceleratorMenuItem restore = new AcceleratorMenuItem(menu, SWT.NONE);
    restore.setText("Restore documents");
    restore.setEnabled(tab.restoreItem.getEnabled());
    // Restore and Empty history get fixed keys, Enter and Shift+Delete, while Refresh and Remove
    // take theirs from ShortcutHints.
    restore.setAccelerator(SWT.CR);
    restore.addSelectionListener(new MenuRestoreListener(this));

    AcceleratorMenuItem removeItem = new AcceleratorMenuItem(menu, SWT.NONE);
    removeItem.setText("Remove from history");
    // Remove copies the restore item's enabled state, so it is available exactly when restore is.
    removeItem.setEnabled(tab.restoreItem.getEnabled());
    ShortcutHints.applyShortcut(removeItem, Action2.GENERAL_REMOVE_ITEM);
    removeItem.addSelectionListener(new MenuRemoveListener(this));

    AcceleratorMenuItem emptyHistory = new AcceleratorMenuItem(menu, SWT.NONE);
    emptyHistory.setText("Empty history");
    emptyHistory.setEnabled(tab.emptyItem.getEnabled());
    emptyHistory.setAccelerator(SWT.SHIFT | SWT.DEL);
    emptyHistory.addSelectionListener(new MenuEmptyListener(this));
  }
}
