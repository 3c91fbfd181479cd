/*
 * Copies the warn checkbox's new selection into the panel's warnOnUnchanged mirror on every user
 * click, since BaseOptionsPanel registers it on that box.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class WarnCheckboxAdapter
    extends SelectionAdapter {

  final BaseOptionsPanel panel;

  WarnCheckboxAdapter(BaseOptionsPanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {

    panel.warnOnUnchanged = panel.warnCheckbox.getSelection();
  }
}
