package t3.utils.ao.tabs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * Makes a newly selected tab the manager's active tab and lets its content take up the window.
 */
class TabActivateListener extends SelectionAdapter {

    private final TabManager owner;
    private final Shell shell;

    TabActivateListener(final TabManager owner, final Shell shell) {
        this.owner = owner;
        this.shell = shell;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        if (!shell.isDisposed() && e.item instanceof DTabItem) {
            owner.setActiveTab((DTabItem) e.item);
            owner.commitPendingEdits();
        }
    }
}
