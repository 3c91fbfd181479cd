/*
 * Selection listener that asks the owning panel to show the preview each time the widget reports a
 * selection.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionOpenAdapter extends SelectionAdapter {

    final QueryTreePanel2 owner;

    SelectionOpenAdapter(QueryTreePanel2 owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.showPreview();
    }
}
