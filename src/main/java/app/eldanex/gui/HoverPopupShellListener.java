package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * Closes the popup when its shell background is clicked.
 */
class HoverPopupShellListener extends MouseAdapter {
    /**
     * Parent object owning this listener.
     */
    final HoverPopup popup;

    /**
     * Parent window owning the shell.
     */
    final Shell shell;

    /**
     * Listen to mouse events.
     *
     * @param p The parent object.
     * @param s The parent window owning the shell.
     */
    HoverPopupShellListener(HoverPopup p, Shell s) {
        popup = p;
        shell = s;
    }

    @Override
    public void mouseDown(MouseEvent e) {
        // A click can still arrive after another listener has already disposed of the popup.
        if (popup.shell.isDisposed()) {
            return;
        }
        // Hide the popup right away and dispose of it shortly after.
        popup.shell.setVisible(false);
        // Hiding first gives instant feedback. The shell is disposed of 100 ms later on the
        // display thread.
        shell.getDisplay().timerExec(100, popup.shell::dispose);
    }
}
