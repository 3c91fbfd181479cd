/*
 * Enables the auto-download checkbox only while the non-commercial notify-updates checkbox on the
 * general page is ticked.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class NotifyUpdatesListener extends SelectionAdapter {
    final GeneralPreferencesPage page;

    NotifyUpdatesListener(final GeneralPreferencesPage page) {
        this.page = page;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        super.widgetSelected(e);
        page.autoDownloadButton.setEnabled(page.notifyUpdatesButton.getSelection());
    }
}
