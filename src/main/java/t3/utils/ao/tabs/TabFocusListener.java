/*
 * Keeps the manager's active tab in step with focus as it moves between the manager's folders.
 */
package t3.utils.ao.tabs;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * A focused folder's selected tab becomes the manager's active tab.
 */
class TabFocusListener extends FocusAdapter {

    private final TabManager owner;

    TabFocusListener(final TabManager owner) {
        this.owner = owner;
    }

    @Override
    public void focusGained(final FocusEvent e) {
        // The cast holds while this listener is only added to tab folders.
        final DTabItem tab = ((DockTabFolder) e.widget).getSelectedTab();
        if (tab != null) {
            owner.setActiveTab(tab);
        }
    }
}
