/*
 * Mouse listener that collapses the owning panel's preview on double-click, which restores the
 * split view and hides the preview header.
 */
package t3.utils.query.tabs;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class PreviewCollapseListener extends MouseAdapter {
    final QueryHistoryPanel panel;

    PreviewCollapseListener(QueryHistoryPanel panel) {
        this.panel = panel;
    }

    @Override
    public void mouseDoubleClick(MouseEvent event) {
        panel.collapsePreview();
    }
}
