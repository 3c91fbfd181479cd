/*
 * Selection listener that closes the application window's shell. Because it calls Shell.close, the
 * usual SWT close event still fires to the shell's listeners.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CloseShellListener extends SelectionAdapter {
    final MainMenuBuilder outer;

    CloseShellListener(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        outer.appWindow.getShell().close();
    }
}
