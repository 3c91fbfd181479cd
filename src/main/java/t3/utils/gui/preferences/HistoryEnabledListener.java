/*
 * Handles the Collection history enable checkbox by copying its state into the page's working
 * flag. Enabling creates the history directory at once; disabling only warns that open history
 * tabs will close after saving.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.history.CollectionTabs;
import t3.utils.gui.dialogs.MessageDialogs;

class HistoryEnabledListener extends SelectionAdapter {
    final CollectionHistoryPage page;

    HistoryEnabledListener(final CollectionHistoryPage page) {
        this.page = page;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        this.page.collectionHistoryEnabled = this.page.enableButton.getSelection();
        if (page.collectionHistoryEnabled) {
            page.createHistoryDirectory();
        } else {
            // The info dialog appears only when at least one Collection history tab is open, and
            // it is parented to the currently active shell.
            if (!CollectionTabs.getOpenTabs().isEmpty()) {
                Shell shell = Display.getCurrent().getActiveShell();
                String title = "Disable Collection History";
                MessageDialogs.showInfo(shell, title, "After saving the Preferences all opened Collection History tabs will be closed.");
            }
        }
    }
}
