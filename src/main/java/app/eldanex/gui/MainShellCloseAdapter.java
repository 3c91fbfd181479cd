/*
 * Lets the app window confirm or veto closing the main shell, and starts shutdown only when the
 * close goes ahead.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

class MainShellCloseAdapter extends ShellAdapter
{
    final AppWindow closeHandler;

    MainShellCloseAdapter(AppWindow closeHandler)
    {
        this.closeHandler = closeHandler;
    }

    @Override
    public void shellClosed(ShellEvent e)
    {
        // The user is asked only if no earlier listener has already vetoed the close; a refusal
        // leaves doit false, which keeps the shell open.
        if (e.doit)
        {
            e.doit = closeHandler.confirmExit();
        }

        if (e.doit)
        {
            closeHandler.beginShutdown();
        }

        super.shellClosed(e);
    }
}
