/*
 * Turns a selection event into a call to refresh on the FieldEditDialog the adapter was built for.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshAdapter
    extends SelectionAdapter {

  final FieldEditDialog owner;

  RefreshAdapter(FieldEditDialog owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {

    owner.refresh();
  }
}
