/*
 * Drag source for the resource tree that turns the current selection into one text payload.
 * dragStart collects the resource or record ids of the selected nodes into dragItems. dragSetData
 * then joins them behind the handler's prefix, so the drop side can check the prefix and split the
 * ids back out. dragItems is shared between the two calls, so dragSetData relies on dragStart
 * having run first.
 */
package app.resourcetree;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;

import t3.eldanex.gui.bookmark.HistoryItem;
import app.schedule.SavedItem;
import app.utils.connman.ConnectionItem;

class NodeDragSource extends DragSourceAdapter {

  final DragDropHandler prov;

  final List dragItems = new ArrayList<>();

  NodeDragSource(DragDropHandler prov) {
    this.prov = prov;
  }

  public void dragStart(DragSourceEvent event) {
    dragItems.clear();

    // lastType holds the previously accepted node. Each branch requires it to be null or of the
    // same kind, so a mixed selection falls through to the else branch.
    Object lastType = null;

    // Only nodes of the same kind can be dragged together.
    for (Object obj : prov.viewer.getStructuredSelection().toList()) {
      if (obj instanceof ConnectionNode && (lastType == null || lastType instanceof ConnectionNode)) {
        ConnectionNode node = (ConnectionNode) obj;
        ConnectionItem connection = node.getConnection();

        if (connection != null) {
          dragItems.add(connection.getResourceId());
        }
      } else if (obj instanceof ResourceNode && (lastType == null || lastType instanceof ResourceNode)) {
        ResourceNode node = (ResourceNode) obj;
        HistoryItem settings = node.getSettings();

        if (settings != null) {
          dragItems.add(settings.getResourceId());
        }
      } else if (obj instanceof SavedItemNode && (lastType == null || lastType instanceof SavedItemNode)) {
        SavedItemNode node = (SavedItemNode) obj;
        SavedItem record = node.getRecord();

        if (record != null && record.getId() != null) {
          dragItems.add(record.getId().toString());
        }
      } else {
        // A mixed or unsupported selection clears the collected ids and cancels the drag.
        dragItems.clear();
        event.doit = false;
        return;
      }

      lastType = obj;
    }

    // Nodes without an id are skipped, so the drag goes ahead only if at least one id was
    // collected.
    event.doit = !dragItems.isEmpty();
  }

  public void dragSetData(DragSourceEvent event) {
    if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
      // Example: prefix P with ids a and b gives P_a_b, with the same underscore separating the
      // prefix and each id.
      event.data = prov.prefix + "_" + String.join("_", dragItems);
    }
  }

}
