package app.utils.connman;

/**
 * Toolbar "Export": exports the selected connections to a file.
 */
class MapReduceSelectionListener extends DialogAction {
    MapReduceSelectionListener(ConnectionManagerDialog dialog) {
        super(dialog::exportSelected);
    }
}
