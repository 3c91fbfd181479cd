package t3.utils.docking;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;

/**
 * Column "editing" that shows a menu for the clicked row instead of a cell editor.
 */
public abstract class ColumnViewerMenuAction extends EditingSupport {

    protected ColumnViewerMenuAction(ColumnViewer viewer) {
        super(viewer);
    }

    protected abstract void showMenu(Object element);

    @Override
    protected boolean canEdit(Object element) {
        showMenu(element);
        return false;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return null;
    }

    @Override
    protected Object getValue(Object element) {
        return element;
    }

    @Override
    protected void setValue(Object element, Object value) {
        // never called: canEdit always refuses
    }
}
