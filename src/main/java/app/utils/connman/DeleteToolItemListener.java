package app.utils.connman;

/**
 * Context menu "Duplicate...": edits a copy of the selected connection.
 */
class DeleteToolItemListener extends DialogAction {
    DeleteToolItemListener(ConnectionManagerDialog dialog) {
        super(() -> duplicate(dialog));
    }
}
