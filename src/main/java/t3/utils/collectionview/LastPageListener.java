/*
 * Passes each selection of the widget it is added to straight to the owning tab's goToLastPage; it
 * keeps no state besides that tab.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the last page of the results.
 */
class LastPageListener extends SelectionAdapter {

    final CollectionTabBase tab;

    LastPageListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.goToLastPage();
    }
}
