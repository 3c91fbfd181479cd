package app.utils.connman;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * Keeps track of whether the connection manager window is the active one, and brings its buttons
 * up to date when it becomes active again.
 */
class ShellActivationListener extends ShellAdapter {
    final ConnectionManagerDialog dialog;
    final Shell shell;

    ShellActivationListener(ConnectionManagerDialog dialog, Shell shell) {
        this.dialog = dialog;
        this.shell = shell;
    }

    @Override
    public void shellActivated(ShellEvent e) {
        dialog.active = true;
        dialog.updateButtonStates(true);
    }

    @Override
    public void shellDeactivated(ShellEvent e) {
        dialog.active = false;
    }
}
