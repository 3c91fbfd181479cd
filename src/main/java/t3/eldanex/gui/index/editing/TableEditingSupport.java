/*
 * Lets a column viewer rename a field row in place. One text editor serves every row; it opens
 * with the field's current name, and a trimmed, non-empty entry is written back to the Field2.
 */
package t3.eldanex.gui.index.editing;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

import t3.utils.document.Field2;

/**
 * Edits the name of a field row in place.
 */
public class TableEditingSupport extends EditingSupport {

    private final TextCellEditor editor;

    public TableEditingSupport(ColumnViewer viewer) {
        super(viewer);
        editor = new TextCellEditor((Composite) viewer.getControl());
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return editor;
    }

    @Override
    protected boolean canEdit(Object element) {
        return element instanceof Field2;
    }

    @Override
    protected Object getValue(Object element) {
        return ((Field2) element).getName();
    }

    @Override
    protected void setValue(Object element, Object value) {
        String name = String.valueOf(value).trim();
        // Blank or whitespace-only input keeps the old name.
        if (!name.isEmpty()) {
            ((Field2) element).setName(name);
            // Passing null properties redraws the whole row, so the new name shows at once.
            getViewer().update(element, null);
        }
    }
}
