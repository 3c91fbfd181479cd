/*
 * Handles the context menu's Restore documents item by calling onRestore on the tab reached
 * through the menu listener that created it.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MenuRestoreListener extends SelectionAdapter {

  final ContextMenuListener parent;

  MenuRestoreListener(ContextMenuListener from) {
    parent = from;
  }

  @Override
  public void widgetSelected(SelectionEvent ev) {
    parent.tab.onRestore();
  }
}
