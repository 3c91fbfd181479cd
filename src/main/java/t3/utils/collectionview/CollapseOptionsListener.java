/*
 * Selection handler that toggles the query builder: it passes the negation of the tab's current
 * showQueryBuilder flag to setQueryBuilderVisible.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows or hides projection, sort, skip and limit.
 */
class CollapseOptionsListener extends SelectionAdapter {

    final CollectionTabBase tab;

    CollapseOptionsListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.setQueryBuilderVisible(!tab.showQueryBuilder);
    }
}
