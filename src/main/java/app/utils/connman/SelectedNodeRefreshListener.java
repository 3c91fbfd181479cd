package app.utils.connman;

/**
 * Toolbar "Import": imports connections from a URI or a file.
 */
class SelectedNodeRefreshListener extends DialogAction {
    SelectedNodeRefreshListener(ConnectionManagerDialog dialog) {
        super(() -> importConnections(dialog));
    }
}
