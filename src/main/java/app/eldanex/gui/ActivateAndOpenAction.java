/*
 * JFace action that activates the application window's shell, then opens the preferences dialog on
 * it with null as the second argument.
 */
package app.eldanex.gui;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.preferences.PreferencesDialog;

class ActivateAndOpenAction extends Action {
    final MainMenuBuilder outer;

    ActivateAndOpenAction(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void run() {
        Shell shell = outer.appWindow.getShell();
        shell.setActive();
        PreferencesDialog.showPreferences(shell, null);
    }
}
