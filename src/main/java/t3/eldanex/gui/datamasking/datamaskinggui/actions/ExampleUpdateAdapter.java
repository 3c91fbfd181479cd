/*
 * Once setupControls has registered it on an AddPercentagePanel's fixed-percentage checkbox, sends
 * an EXAMPLE_UPDATE through the panel's notifier on every Selection event, including the ones that
 * panel fires by hand.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;

class ExampleUpdateAdapter
    extends SelectionAdapter {

  final AddPercentagePanel panel;

  ExampleUpdateAdapter(AddPercentagePanel panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {

    panel.updateNotifier.handleEvent(UpdateEventType.EXAMPLE_UPDATE,
                              null);
  }
}
