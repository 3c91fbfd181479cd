/*
 * Selection listener that opens the application window's info dialog on the document host's shell.
 * Unlike ActivateAndEditAction, it does not activate anything first.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShellDialogListener extends SelectionAdapter {
    final MainMenuBuilder outer;

    ShellDialogListener(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        outer.appWindow.showInfoDialog(outer.documentHost.getShell());
    }
}
