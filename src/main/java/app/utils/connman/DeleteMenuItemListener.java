package app.utils.connman;

/**
 * Toolbar "Edit": edits the selected connection or renames the selected folder.
 */
class DeleteMenuItemListener extends DialogAction {
    DeleteMenuItemListener(ConnectionManagerDialog dialog) {
        super(dialog::handleSelectionAction);
    }
}
