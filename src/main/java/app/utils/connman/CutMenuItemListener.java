package app.utils.connman;

/**
 * Toolbar "Delete": deletes the selected items after asking.
 */
class CutMenuItemListener extends DialogAction {
    CutMenuItemListener(ConnectionManagerDialog dialog) {
        super(dialog::removeSelectedItems);
    }
}
