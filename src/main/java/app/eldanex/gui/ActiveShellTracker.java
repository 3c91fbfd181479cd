package app.eldanex.gui;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * Remembers which of the shells it listens to was activated last.
 */
class ActiveShellTracker extends ShellAdapter {

    private Shell activeShell;

    @Override
    public void shellActivated(ShellEvent e) {
        activeShell = (Shell) e.widget;
    }

    Shell getActiveShell() {
        return activeShell;
    }
}
