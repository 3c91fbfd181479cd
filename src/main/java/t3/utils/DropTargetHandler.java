package t3.utils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Control;

import app.eldanex.gui.AppWindow;

/**
 * Accepts connection-tree nodes dropped on a control and hands them to the drop handler once the
 * drop has finished, while the control is still alive.
 */
public class DropTargetHandler extends DropTargetAdapter {

    protected final Control control;
    private final Consumer dropHandler;

    public DropTargetHandler(Control control, Consumer dropHandler) {
        this.control = control;
        this.dropHandler = dropHandler;
    }

    @Override
    public void dragEnter(DropTargetEvent event) {
        if ((event.operations & DND.DROP_COPY) != 0) {
            event.detail = DND.DROP_COPY;
        }
    }

    @Override
    public void drop(DropTargetEvent event) {
        if (!DragPayloadType.TREE_ITEMS.name().equals(event.data)) {
            event.detail = DND.DROP_NONE;
            return;
        }
        List nodes = AppWindow.getInstance().getConnectionTree().getSelectedItems();
        control.getDisplay().asyncExec(() -> {
            if (!control.isDisposed()) {
                dropHandler.accept(nodes);
            }
        });
    }
}
