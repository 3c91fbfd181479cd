package app.utils.connman;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

/**
 * Drags the selected rows of the connection manager as their ids, one a line; team roots can't
 * be moved.
 */
class TreeDragSourceListener extends DragSourceAdapter {
    final ConnectionManagerDialog dialog;

    TreeDragSourceListener(ConnectionManagerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void dragStart(DragSourceEvent event) {
        List<ConnectionItem> selected = dialog.getSelectedConnections();
        event.doit = !selected.isEmpty() && selected.stream().noneMatch(ConnectionItem::isTeamRoot);
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        event.data = dialog.getSelectedConnections().stream().map(item -> item.getId().toString()).collect(Collectors.joining("\n"));
    }
}
