package app.utils.connman;

/**
 * Context menu "To URI...": shows the connection string of the selected connection.
 */
class CutToolItemListener extends DialogAction {
    CutToolItemListener(ConnectionManagerDialog dialog) {
        super(dialog::openUriExport);
    }
}
