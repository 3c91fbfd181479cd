/*
 * Selection listener that closes the document host's selected tab by passing false to close. When
 * no tab is selected, the click has no effect.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ao.tabs.DTabItem;

class DisableToolbarListener extends SelectionAdapter {
    final MainMenuBuilder outer;

    DisableToolbarListener(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        DTabItem activeTab = outer.documentHost.getSelectedTab();
        if (activeTab != null) {
            activeTab.close(false);
        }
    }
}
