package t3.eldanex.gui.query;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

import app.resourcetree.ResourceNode;

/**
 * Tree selection of the query panel: a selection updates the preview and the state listeners, a
 * default selection (double-click or Enter) is passed to the change listener.
 */
class QueryTreeSelectionListener implements SelectionListener {

    final QueryTreePanel2 panel;
    final Consumer stateListener;
    final Consumer changeListener;

    QueryTreeSelectionListener(QueryTreePanel2 panel, Consumer stateListener, Object context, Consumer changeListener) {
        this.panel = panel;
        this.stateListener = stateListener;
        this.changeListener = changeListener;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (panel.suppressEvents) {
            return;
        }
        panel.onSelectionEvent(e);
        stateListener.accept(new SelectionState(panel, true));
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        if (changeListener == null || e.item == null) {
            return;
        }
        Object data = e.item.getData();
        changeListener.accept(data instanceof ResourceNode node ? node.getSettings() : data);
    }
}
