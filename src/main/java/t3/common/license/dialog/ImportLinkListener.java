/*
 * Forwards a click on the legacy-license import link to LicenseDialog.importLicense, which decides
 * whether the import dialog may open.
 */
package t3.common.license.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ImportLinkListener extends SelectionAdapter {

    final LicenseDialog dialog;

    ImportLinkListener(LicenseDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(final SelectionEvent selectionEvent) {
        dialog.importLicense();
    }
}
