package t3.utils.ao.tabs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The cancel button of the session restore: tabs not restored yet stay empty.
 */
class AbortRestoreListener extends SelectionAdapter {

    private final TabManager owner;

    AbortRestoreListener(final TabManager owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        owner.cancelRestore();
    }
}
