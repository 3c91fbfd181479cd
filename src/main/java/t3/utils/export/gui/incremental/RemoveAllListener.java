package t3.utils.export.gui.incremental;

import java.util.function.Consumer;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.DropTargetHandler;

/**
 * Takes connection tree nodes dropped on the overview as new units, and marks the area while a
 * drag is over it.
 */
class RemoveAllListener extends DropTargetHandler {

    private final ResultsPanel owner;
    private final Composite area;

    RemoveAllListener(ResultsPanel owner, Control control, Consumer dropHandler, Composite area) {
        super(control, dropHandler);
        this.owner = owner;
        this.area = area;
    }

    @Override
    public void dragEnter(DropTargetEvent event) {
        super.dragEnter(event);
        area.setBackground(area.getDisplay().getSystemColor(org.eclipse.swt.SWT.COLOR_LIST_SELECTION));
    }

    @Override
    public void dragLeave(DropTargetEvent event) {
        area.setBackground(owner.getBackground());
    }

    @Override
    public void drop(DropTargetEvent event) {
        area.setBackground(owner.getBackground());
        super.drop(event);
    }
}
