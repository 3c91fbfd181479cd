/*
 * Mouse listener that forwards each double-click to the owning panel's showPreview; every other
 * mouse event keeps MouseAdapter's empty default.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Shows the preview on double-click.
 */
class MouseDoubleClickAdapter extends MouseAdapter {

    final QueryTreePanel2 owner;

    MouseDoubleClickAdapter(QueryTreePanel2 owner) {
        this.owner = owner;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        owner.showPreview();
    }
}
