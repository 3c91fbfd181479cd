/*
 * Binds the New Folder toolbar action to newFolder for the given dialog.
 */
package app.utils.connman;

/**
 * Toolbar "New Folder".
 */
class AddFolderListener extends DialogAction {
    AddFolderListener(ConnectionManagerDialog dialog) {
        super(() -> newFolder(dialog));
    }
}
