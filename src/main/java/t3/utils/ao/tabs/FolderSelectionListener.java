package t3.utils.ao.tabs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The selected tab is part of the layout, so a new selection marks the layout as changed.
 */
class FolderSelectionListener extends SelectionAdapter {

    private final TabManager owner;

    FolderSelectionListener(final TabManager owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        owner.notifyChanged();
    }
}
