/*
 * Supplies the overview tree. The input list gives the top rows, and each unit row gets its resume
 * points as children.
 */
package t3.utils.export.gui.incremental;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The overview rows: the units, each with its current resume point as a child.
 */
class UnitContentProvider implements ITreeContentProvider {

    private final ResultsPanel owner;

    UnitContentProvider(ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public Object[] getElements(Object input) {
        // The viewer input must be a List, and its items become the top-level rows in order.
        return ((List) input).toArray();
    }

    @Override
    public Object[] getChildren(Object element) {
        return element instanceof ExportUnitItem ? ((ExportUnitItem) element).getResumePoints().toArray() : new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // No row reports children until the owner's viewer is set.
        return owner.unitViewer != null && getChildren(element).length > 0;
    }
}
