package app.sharing.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Listener class for the invite action from the share wizard.
 */
class ShareFolderEnterListener extends SelectionAdapter {

    /**
     * Page whose addInvitee runs when Enter is pressed in the invite field.
     */
    final ShareFolderPage sharePage;

    /**
     * Creates the selectionListerner to be associated with the invite text field.
     * 
     * @param sharePage the share wizard page
     */
    ShareFolderEnterListener(ShareFolderPage sharePage) {

        this.sharePage = sharePage;
    }

    /**
     * Text widgets raise default selection on Enter; plain selection events are ignored.
     */
    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        sharePage.addInvitee();
    }
}
