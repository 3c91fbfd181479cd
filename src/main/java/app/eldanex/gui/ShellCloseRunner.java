/*
 * One-shot shell listener that unregisters itself from the window's parent shell on the first
 * close event. It then runs its action only if that close was not vetoed, meaning doit is still
 * true.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

class ShellCloseRunner extends ShellAdapter {
    final Runnable action;

    final AppWindow outer;

    ShellCloseRunner(AppWindow b_, Runnable runnable) {
        outer = b_;
        action = runnable;
    }

    @Override
    public void shellClosed(ShellEvent e) {
        outer.parentShell.removeShellListener(this);

        if (e.doit) {
            action.run();
        }
    }
}
