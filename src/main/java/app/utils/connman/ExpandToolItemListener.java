package app.utils.connman;

/**
 * Context menu "Connect": connects to the selected connection.
 */
class ExpandToolItemListener extends DialogAction {
    ExpandToolItemListener(ConnectionManagerDialog dialog) {
        super(dialog::connectSelected);
    }
}
