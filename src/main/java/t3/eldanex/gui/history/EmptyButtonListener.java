/*
 * Forwards a click on the empty-history button to the tab's onEmptyHistory, the same handler the
 * context menu's Empty history item calls.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EmptyButtonListener extends SelectionAdapter {

  final CollectionHistoryTab tab;

  EmptyButtonListener(CollectionHistoryTab from) {
    tab = from;
  }

  @Override
  public void widgetSelected(SelectionEvent ev) {
    tab.onEmptyHistory();
  }
}
