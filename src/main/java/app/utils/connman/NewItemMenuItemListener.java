package app.utils.connman;

/**
 * Toolbar "New Connection": edits a new connection in the selected folder.
 */
class NewItemMenuItemListener extends DialogAction {
    NewItemMenuItemListener(ConnectionManagerDialog dialog) {
        super(dialog::getTargetConnection);
    }
}
