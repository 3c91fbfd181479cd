package app.utils.connman;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.TransferData;

import app.resourcetree.DropLocation;

/**
 * Moves the rows dropped in the connection manager: on a folder into it, on a connection beside
 * it, and between rows before or after the row; on empty space to the top level.
 */
class TreeDropTarget extends ViewerDropAdapter {
    final ConnectionManagerDialog dialog;

    TreeDropTarget(ConnectionManagerDialog dialog, TreeViewer viewer) {
        super(viewer);
        this.dialog = dialog;
    }

    @Override
    public boolean validateDrop(Object target, int operation, TransferData transferType) {
        List<UUID> ids = dialog.getSelectedConnections().stream().map(ConnectionItem::getId).toList();
        return !ids.isEmpty() && (target == null || dialog.getManager().canMoveInto(((ConnectionItem) target).getId(), ids));
    }

    @Override
    public boolean performDrop(Object data) {
        List<UUID> ids = Arrays.stream(((String) data).split("\n")).filter(s -> !s.isBlank()).map(UUID::fromString).toList();
        ConnectionItem target = (ConnectionItem) getCurrentTarget();
        DropLocation location = switch (getCurrentLocation()) {
            case LOCATION_BEFORE -> DropLocation.BEFORE;
            case LOCATION_AFTER -> DropLocation.AFTER;
            default -> DropLocation.ON;
        };
        dialog.getManager().moveConnection(target, ids, location);
        return true;
    }
}
