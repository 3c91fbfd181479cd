package app.utils.connman;

/**
 * Toolbar "Duplicate": edits a copy of the selected connection.
 */
class CopyMenuItemListener extends DialogAction {
    CopyMenuItemListener(ConnectionManagerDialog dialog) {
        super(() -> duplicate(dialog));
    }
}
