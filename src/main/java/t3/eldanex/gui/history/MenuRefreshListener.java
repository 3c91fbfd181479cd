/*
 * Handles the context menu's Refresh item by calling onRefresh on the tab reached through the menu
 * listener that created it.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MenuRefreshListener extends SelectionAdapter {

  final ContextMenuListener parent;

  MenuRefreshListener(ContextMenuListener from) {
    parent = from;
  }

  @Override
  public void widgetSelected(SelectionEvent ev) {
    parent.tab.onRefresh();
  }
}
