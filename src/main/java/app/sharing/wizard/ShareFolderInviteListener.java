package app.sharing.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Listener class for the invite action from the share wizard.
 */
class ShareFolderInviteListener extends SelectionAdapter {

    /**
     * Page whose addInvitee runs when the invite button is clicked.
     */
    final ShareFolderPage sharePage;

    /**
     * Creates the selectionListerner to be associated with the button.
     * 
     * @param sharePage the share wizard page
     */
    ShareFolderInviteListener(ShareFolderPage sharePage) {

        this.sharePage = sharePage;
    }

    /**
     * Validation and duplicate checks are left to addInvitee.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        sharePage.addInvitee();
    }
}
