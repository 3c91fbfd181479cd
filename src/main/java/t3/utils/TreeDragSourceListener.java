package t3.utils;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;

/**
 * Drags the selected tree nodes: the drag starts only when nodes are selected, and its text
 * payload names the payload type (drop targets then read the nodes from the tree's selection).
 */
public class TreeDragSourceListener extends DragSourceAdapter {

    private final DragPayloadType payloadType;
    private final Supplier<List> items;

    public TreeDragSourceListener(DragPayloadType payloadType, Supplier<List> items) {
        this.payloadType = payloadType;
        this.items = items;
    }

    @Override
    public void dragStart(DragSourceEvent event) {
        List<?> selected = items.get();
        event.doit = selected != null && !selected.isEmpty();
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
            event.data = String.valueOf(payloadType);
        }
    }
}
