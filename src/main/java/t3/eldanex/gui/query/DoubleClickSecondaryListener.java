/*
 * Mouse listener that asks its QueryTreePanel2 to show the preview on a double click, where the
 * sibling listeners hide it.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class DoubleClickSecondaryListener extends MouseAdapter {
  final QueryTreePanel2 panel;

  DoubleClickSecondaryListener(QueryTreePanel2 panel) {
    this.panel = panel;
  }

  @Override
  public void mouseDoubleClick(MouseEvent event) {
    this.panel.showPreview();
  }
}
