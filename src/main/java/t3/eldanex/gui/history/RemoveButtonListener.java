/*
 * Forwards a click on the remove button to the tab's onRemove, the same handler the context menu's
 * remove item calls.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RemoveButtonListener extends SelectionAdapter {

  final CollectionHistoryTab tab;

  RemoveButtonListener(CollectionHistoryTab from) {
    tab = from;
  }

  @Override
  public void widgetSelected(SelectionEvent ev) {
    tab.onRemove();
  }
}
