/*
 * Selection listener that opens the preferences dialog on the document host's shell with null as
 * the second argument. It does this without activating any shell first.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.preferences.PreferencesDialog;

class OpenShellDialogListener extends SelectionAdapter {
    final MainMenuBuilder outer;

    OpenShellDialogListener(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        PreferencesDialog.showPreferences(outer.documentHost.getShell(), null);
    }
}
