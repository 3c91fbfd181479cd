/*
 * Reacts to any selection by asking the owning tab to read one document for its current query; the
 * tab is the listener's only state.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Runs findOne on the query.
 */
class RunFindOneListener extends SelectionAdapter {

    final CollectionTabBase tab;

    RunFindOneListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.readDocument();
    }
}
