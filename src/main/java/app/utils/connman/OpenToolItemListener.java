package app.utils.connman;

/**
 * Context menu "Delete...": deletes the selected items after asking.
 */
class OpenToolItemListener extends DialogAction {
    OpenToolItemListener(ConnectionManagerDialog dialog) {
        super(dialog::removeSelectedItems);
    }
}
