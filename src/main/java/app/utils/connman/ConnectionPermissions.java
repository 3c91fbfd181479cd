package app.utils.connman;

import java.util.List;

/**
 * What the selection of the connection manager allows: edit, duplicate and connect need one
 * connection, delete and export one or more items; items of a team folder are shared.
 */
class ConnectionPermissions {
    final boolean canEdit;
    final boolean canDelete;
    /** The single selected item is a folder, so it can't be connected, duplicated or exported as URI. */
    final boolean locked;
    final boolean sharedWithTeam;
    final boolean importRestricted;

    /**
     * @param forSelection false to get the permissions of an empty selection, e.g. while connecting
     */
    ConnectionPermissions(ConnectionManagerDialog dialog, boolean forSelection) {
        List<ConnectionItem> selected = forSelection && dialog.connectionTree != null ? dialog.getSelectedConnections() : List.of();
        canEdit = selected.size() == 1 && !selected.get(0).isTeamRoot();
        canDelete = !selected.isEmpty() && selected.stream().noneMatch(ConnectionItem::isTeamRoot);
        locked = selected.size() == 1 && selected.get(0).isFolder();
        sharedWithTeam = selected.stream().anyMatch(item -> isShared(dialog, item));
        importRestricted = sharedWithTeam;
    }

    private static boolean isShared(ConnectionManagerDialog dialog, ConnectionItem item) {
        for (int depth = 0; item != null && depth < dialog.connections.size(); depth++) {
            if (item.isTeamRoot()) return true;
            item = item.getGroupId() == null ? null : dialog.findConnectionById(item.getGroupId());
        }
        return false;
    }
}
