/*
 * Forwards a click on the refresh button to the tab's onRefresh, the same handler the context
 * menu's Refresh item calls.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshButtonListener extends SelectionAdapter {

  final CollectionHistoryTab tab;

  RefreshButtonListener(CollectionHistoryTab from) {
    tab = from;
  }

  @Override
  public void widgetSelected(SelectionEvent ev) {
    tab.onRefresh();
  }
}
