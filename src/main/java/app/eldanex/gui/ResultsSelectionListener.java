/*
 * When a page of the results folder is selected, marks the results level as active for keyboard
 * paging and refreshes the tab's actions.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.TabLevel;

class ResultsSelectionListener extends SelectionAdapter {

    final CollectionTab2 tab;

    ResultsSelectionListener(final CollectionTab2 tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {

        tab.activeTab = TabLevel.RESULTS_TAB;
        tab.updateActions();
    }
}
