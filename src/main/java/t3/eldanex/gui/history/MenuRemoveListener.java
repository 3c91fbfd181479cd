/*
 * Handles the context menu's remove item by calling onRemove on the tab reached through the menu
 * listener that created it.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MenuRemoveListener extends SelectionAdapter {

  final ContextMenuListener parent;

  MenuRemoveListener(ContextMenuListener from) {
    parent = from;
  }

  @Override
  public void widgetSelected(SelectionEvent ev) {
    parent.tab.onRemove();
  }
}
