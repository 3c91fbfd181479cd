/*
 * Mouse listener whose double-click handler asks its QueryTreePanel2 to hide the preview.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class DoubleClickOpenListener extends MouseAdapter {
  final QueryTreePanel2 panel;

  DoubleClickOpenListener(QueryTreePanel2 panel) {
    this.panel = panel;
  }

  @Override
  public void mouseDoubleClick(MouseEvent event) {
    this.panel.hidePreview();
  }
}
