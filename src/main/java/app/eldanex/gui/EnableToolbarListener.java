package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ao.tabs.DTabItem;

class EnableToolbarListener extends SelectionAdapter {
    final MainMenuBuilder outer;

    EnableToolbarListener(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        DTabItem activeTab = outer.documentHost.getSelectedTab();
        // Without an active tab the click does nothing; otherwise that tab is closed without a prompt.
        if (activeTab != null) {
            activeTab.close(true);
        }
    }
}
