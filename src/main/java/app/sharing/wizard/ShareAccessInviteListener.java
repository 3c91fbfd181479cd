package app.sharing.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Listener class for the invite action from the share wizard.
 */
class ShareAccessInviteListener extends SelectionAdapter {

    /**
     * Page whose addInvitee runs when its invite button is clicked.
     */
    final ShareAccessPage sharePage;

    /**
     * Creates the selectionListerner to be associated with the button.
     * 
     * @param sharePage the share wizard page
     */
    ShareAccessInviteListener(ShareAccessPage sharePage) {

        this.sharePage = sharePage;
    }

    /**
     * Validation and duplicate checks are left to addInvitee; this only forwards the click.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        sharePage.addInvitee();
    }
}
