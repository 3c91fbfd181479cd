package t3.utils.collectionview;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import t3.utils.gui.TabLevel;

/**
 * Makes the results the target of tab paging while a query editor has focus, as the skip and
 * limit editors do.
 */
class QueryFocusListener extends FocusAdapter {

    final CollectionTabBase tab;

    QueryFocusListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void focusGained(final FocusEvent e) {
        tab.activateResultsTab();
        tab.activeTab = TabLevel.TOP_LEVEL_TAB;
    }
}
