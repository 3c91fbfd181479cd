package app.utils.connman;

/**
 * Toolbar "To URI": shows the connection string of the selected connection.
 */
class ValueSearchSelectionListener extends DialogAction {
    ValueSearchSelectionListener(ConnectionManagerDialog dialog) {
        super(dialog::openUriExport);
    }
}
