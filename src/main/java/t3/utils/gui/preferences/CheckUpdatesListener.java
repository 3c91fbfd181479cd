/*
 * Enables the auto-download checkbox only while the commercial-license update-check checkbox on
 * the same general page is ticked.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CheckUpdatesListener extends SelectionAdapter {
    final GeneralPreferencesPage page;

    CheckUpdatesListener(final GeneralPreferencesPage page) {
        this.page = page;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        super.widgetSelected(e);
        page.autoDownloadButton.setEnabled(page.checkUpdatesButton.getSelection());
    }
}
