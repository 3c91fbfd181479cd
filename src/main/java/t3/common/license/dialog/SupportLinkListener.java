/*
 * Handles the import link inside NoLicenseHelpDialog: when an import action was supplied, it
 * closes that dialog first and then runs the action; otherwise a click does nothing.
 */
package t3.common.license.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SupportLinkListener extends SelectionAdapter {
    final NoLicenseHelpDialog dialog;

    SupportLinkListener(NoLicenseHelpDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (dialog.importAction != null) {
            dialog.close();
            dialog.importAction.run();
        }
    }
}
