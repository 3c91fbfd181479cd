package t3.utils.ao.tabs;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

import app.eldanex.gui.AppWindow;

/**
 * When the shell of a folder becomes active, the main window follows that folder's tab manager.
 */
class FolderShellListener extends ShellAdapter {

    private final TabManager owner;
    private final DockTabFolder folder;

    FolderShellListener(final TabManager owner, final DockTabFolder folder) {
        this.owner = owner;
        this.folder = folder;
    }

    @Override
    public void shellActivated(final ShellEvent e) {
        if (!folder.isDisposed() && AppWindow.getInstance() != null && AppWindow.getInstance().isAvailable()) {
            AppWindow.getInstance().dispatchSelection(owner);
        }
    }
}
