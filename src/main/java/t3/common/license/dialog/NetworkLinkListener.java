/*
 * Opens the preferences dialog on its network tab, parented to the license dialog's shell, when
 * the proxy-settings link in that dialog is clicked.
 */
package t3.common.license.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.preferences.PreferenceTab;
import t3.utils.gui.preferences.PreferencesDialog;

class NetworkLinkListener extends SelectionAdapter {

    final LicenseDialog dialog;

    NetworkLinkListener(LicenseDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(final SelectionEvent selectionEvent) {
        PreferencesDialog.showPreferences(this.dialog.getShell(), PreferenceTab.NETWORK);
    }

}
