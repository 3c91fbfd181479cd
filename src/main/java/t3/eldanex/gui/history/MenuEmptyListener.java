/*
 * Handles the context menu's Empty history item by calling onEmptyHistory on the tab reached
 * through the menu listener that created it.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MenuEmptyListener extends SelectionAdapter {

  final ContextMenuListener parent;

  MenuEmptyListener(ContextMenuListener from) {
    parent = from;
  }

  @Override
  public void widgetSelected(SelectionEvent ev) {
    parent.tab.onEmptyHistory();
  }
}
