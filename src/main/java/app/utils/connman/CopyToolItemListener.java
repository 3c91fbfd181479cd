package app.utils.connman;

/**
 * Context menu "Export...": exports the selected connections to a file.
 */
class CopyToolItemListener extends DialogAction {
    CopyToolItemListener(ConnectionManagerDialog dialog) {
        super(dialog::exportSelected);
    }
}
