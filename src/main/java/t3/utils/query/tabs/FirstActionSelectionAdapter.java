/*
 * Collapses the owning history panel's preview on each widget selection; default-selection events
 * keep SelectionAdapter's empty handler.
 */
package t3.utils.query.tabs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class FirstActionSelectionAdapter extends SelectionAdapter {

    final QueryHistoryPanel parent;

    FirstActionSelectionAdapter(QueryHistoryPanel queryHistoryPanel) {
        super();
        parent = queryHistoryPanel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        parent.collapsePreview();
    }

}
