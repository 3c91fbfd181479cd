/*
 * Selection listener that shows the license dialog parented on the document host's shell, passing
 * false as the second argument on every click.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.common.license.dialog.LicenseDialog;

class ShellCloseListener extends SelectionAdapter {
    final MainMenuBuilder outer;

    ShellCloseListener(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        LicenseDialog.show(outer.documentHost.getShell(), false);
    }
}
