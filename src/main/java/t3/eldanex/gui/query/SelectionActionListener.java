/*
 * Selection listener that hides the QueryTreePanel2 preview each time its widget reports a
 * selection.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionActionListener extends SelectionAdapter {
  final QueryTreePanel2 panel;

  SelectionActionListener(QueryTreePanel2 panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    this.panel.hidePreview();
  }
}
