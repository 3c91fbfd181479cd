/*
 * Expands the owning history panel's preview on each widget selection; default-selection events
 * keep SelectionAdapter's empty handler.
 */
package t3.utils.query.tabs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SecondActionSelectionAdapter extends SelectionAdapter {
    final QueryHistoryPanel parent;

    SecondActionSelectionAdapter(QueryHistoryPanel queryHistoryPanel) {
        super();
        parent = queryHistoryPanel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        parent.expandPreview();
    }

}
