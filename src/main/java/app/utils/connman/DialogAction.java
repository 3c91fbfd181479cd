package app.utils.connman;

import java.util.UUID;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.text.escaping.StringEscaper;

/**
 * Runs an action of the connection manager window when its toolbar button or menu item is
 * selected; also holds the actions the window has no method for.
 */
class DialogAction extends SelectionAdapter {
    private final Runnable action;

    DialogAction(Runnable action) {
        this.action = action;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        action.run();
    }

    static void duplicate(ConnectionManagerDialog dialog) {
        ConnectionItem selected = dialog.getConnectableSelection();
        if (selected != null && !selected.isFolder()) dialog.getManager().duplicateConnection(selected.getId());
    }

    /**
     * Imports into the selected folder, or next to the selected connection
     */
    static void importConnections(ConnectionManagerDialog dialog) {
        if (dialog.getSelectedConnection() == null || dialog.canImport()) dialog.openConnectionEditor(dialog.getSelectedConnection());
    }

    /**
     * Asks for a name and adds a folder inside the selected folder, or beside the selected
     * connection
     */
    static void newFolder(ConnectionManagerDialog dialog) {
        ConnectionManagerBase manager = dialog.getManager();
        ConnectionItem selected = dialog.getSelectedConnection();
        UUID parentId = selected == null ? null : selected.isFolder() ? selected.getId() : selected.getGroupId();
        InputDialog input = new InputDialog(dialog.getShell(), "New Folder", "Please enter the name of the new connection folder:", "",
                value -> value.isBlank() ? "" : manager.isNameTaken(parentId, value, manager.getAllConnections())
                        ? "A folder by that name already exists at this level." : null);
        if (input.open() != Window.OK) return;
        ConnectionItem folder = manager.createConnection();
        folder.setName(StringEscaper.escape(input.getValue().trim()));
        folder.setFolder(true);
        folder.setParentId(parentId);
        manager.insertItem(folder, -1);
    }
}
