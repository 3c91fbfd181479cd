/*
 * JFace action that brings the application window's shell to the front, then opens the window's
 * info dialog parented on that same shell.
 */
package app.eldanex.gui;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;

class ActivateAndEditAction extends Action {
    final MainMenuBuilder outer;

    ActivateAndEditAction(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void run() {
        Shell shell = outer.appWindow.getShell();
        shell.setActive();
        outer.appWindow.showInfoDialog(shell);
    }
}
