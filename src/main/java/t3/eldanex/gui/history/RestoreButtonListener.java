/*
 * Forwards a click on the restore button to the tab's onRestore, the same handler the context
 * menu's restore item calls.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RestoreButtonListener extends SelectionAdapter {

  final CollectionHistoryTab tab;

  RestoreButtonListener(CollectionHistoryTab from) {
    tab = from;
  }

  @Override
  public void widgetSelected(SelectionEvent ev) {
    tab.onRestore();
  }
}
