/*
 * Handles two gestures on a folder's tabs, each hit-tested with getTabAt at the event point.
 */
package t3.utils.ao.tabs;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;

/**
 * Double-clicking a tab that may be renamed asks for its new name; a middle click closes a tab.
 */
class TabMouseListener extends MouseAdapter {

    private final TabManager owner;
    private final DockTabFolder folder;

    TabMouseListener(final TabManager owner, final DockTabFolder folder) {
        this.owner = owner;
        this.folder = folder;
    }

    @Override
    public void mouseDoubleClick(final MouseEvent e) {
        final DTabItem tab = folder.getTabAt(new Point(e.x, e.y));
        // Renaming is allowed by isDetachable; the dialog starts from the current text and checks
        // input with the owner's validator.
        if (tab != null && tab.isDetachable()) {
            final InputDialog dialog = new InputDialog(folder.getShell(), "Rename Tab", "New name of the tab:",
                    tab.getText(), owner.createTabNameValidator());
            // The dialog blocks while open, so the tab may be disposed by then; the check keeps
            // setText off a dead widget.
            if (dialog.open() == Window.OK && !tab.isDisposed()) {
                tab.setText(dialog.getValue());
            }
        }
    }

    @Override
    public void mouseUp(final MouseEvent e) {
        final DTabItem tab = folder.getTabAt(new Point(e.x, e.y));
        // Button 2 is the middle button; tabs that hide their close button are not closed this
        // way.
        if (e.button == 2 && tab != null && tab.getShowClose()) {
            TabManager.closeTabs(new DTabItem[] {tab});
        }
    }
}
