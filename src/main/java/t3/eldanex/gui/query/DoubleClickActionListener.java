/*
 * Double-click listener that tells the QueryTreePanel2 it was built with to hide its preview.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class DoubleClickActionListener extends MouseAdapter {
  final QueryTreePanel2 panel;

  DoubleClickActionListener(QueryTreePanel2 panel) {
    this.panel = panel;
  }

  @Override
  public void mouseDoubleClick(MouseEvent event) {
    this.panel.hidePreview();
  }
}
