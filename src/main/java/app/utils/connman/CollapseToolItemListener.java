package app.utils.connman;

/**
 * Context menu "Edit...": edits the selected connection or renames the selected folder.
 */
class CollapseToolItemListener extends DialogAction {
    CollapseToolItemListener(ConnectionManagerDialog dialog) {
        super(dialog::handleSelectionAction);
    }
}
